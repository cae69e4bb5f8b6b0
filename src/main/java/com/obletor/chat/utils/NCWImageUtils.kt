/*
 * Copies the content behind a URI into a uniquely named file in the app cache directory. The name
 * comes from the provider's display name, or else the URI path, and is sanitized first. The bytes
 * are written through NCWAppUtils.getEncryptedFile. Video URIs take the same path.
 */
package com.obletor.chat.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID

internal object NCWImageUtils {

    fun getFileFromUri(context: Context, uri: Uri): File? {
        try {
            // A URI whose name cannot be resolved yields null before anything is opened.
            val originalFileName = getFileName(context, uri) ?: return null

            // sanitize original name
            val safeFileName = NCWPathSanitizer.sanitizeFileName(originalFileName)

            // The name is split at the last dot, so "photo.tar.gz" gives "photo.tar" and "gz". A
            // name with no dot keeps itself as the base and gets an empty extension.
            val nameWithoutExtension = safeFileName.substringBeforeLast('.', safeFileName)
            val extension = safeFileName.substringAfterLast('.', "")

            // The random UUID suffix stops repeated picks of one name from colliding, as in
            // "scan_<uuid>" with no trailing dot.
            val uniqueName = "${nameWithoutExtension}_${UUID.randomUUID()}" +
                    if (extension.isNotEmpty()) ".$extension" else ""

            val safeFile = NCWPathSanitizer.safeFile(
                context.cacheDir,
                uniqueName
            ) ?: return null

            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            inputStream.use { input ->
                NCWAppUtils.getEncryptedFile(context, safeFile).openFileOutput().use { output ->
                    input.copyTo(output)
                }
            }

            return safeFile

        } catch (e: Exception) {
            // Any failure while naming, resolving or copying is reported only as null.
            e.printStackTrace()
            return null
        }
    }


    /**
     * Takes DISPLAY_NAME from the first cursor row. A missing row or column falls back to the last
     * path segment, which is null when the URI has no path.
     */
    internal fun getFileName(context: Context, uri: Uri): String? {
        // Try to get file name using DISPLAY_NAME column
        if (uri.scheme == "content") {
            val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        return it.getString(nameIndex)
                    }
                }
            }
        }
        // Fallback: try to extract from the URI path
        return uri.path?.substringAfterLast('/')
    }

     fun getVideoFileFromUri(context: Context, uri: Uri): File? {
        return getFileFromUri(context, uri)
    }

}
