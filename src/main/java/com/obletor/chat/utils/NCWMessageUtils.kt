/*
 * Message helpers: splitting a bot reply into the growing word steps it is streamed in, and the
 * attachment checks (extension, size limit) with the localized message each failure shows. An
 * error callback's second argument is null for a plain notice and holds the description when the
 * message is a dialog title.
 */
package com.obletor.chat.utils

import android.content.Context
import com.obletor.chat.R
import com.obletor.chat.model.media_payload.NCWMultiFileModel
import com.obletor.chat.model.messages.Component
import java.io.File
import java.text.NumberFormat

object NCWMessageUtils {

    private val WORD = Regex("\\S+")

    /**
     * Each step is the text up to the end of one more group of chunkSize words, as written, so the
     * last step is the whole text; a text without words is one step.
     */
    fun splitIntoChunks(text: String, chunkSize: Int): List<String> {
        val wordEnds = WORD.findAll(text).map { it.range.last + 1 }.toList()
        val size = chunkSize.coerceAtLeast(1)
        return (size until wordEnds.size step size).map { text.substring(0, wordEnds[it - 1]) } + text
    }

    /** Checks a chat attachment against the allowed extensions and the size limit in megabytes. */
    fun validateFileAttachment(
        file: File?,
        allowedFileExtensions: List<String>,
        fileSharingLimit: Double?,
        context: Context,
        onError: (String, String?) -> Unit
    ): Boolean {
        if (!isAllowedType(file, allowedFileExtensions, context, onError)) return false
        if (fileSharingLimit != null && file!!.length() > fileSharingLimit * BYTES_PER_MB) {
            onError(
                context.getString(R.string.ncw_file_too_large_title),
                context.getString(R.string.ncw_file_too_large, NumberFormat.getInstance().format(fileSharingLimit))
            )
            return false
        }
        return true
    }

    /** Checks a form attachment against the extensions its component allows. */
    fun validateFileAttachment(
        component: Component?,
        file: File?,
        allowedFileExtensions: List<String>?,
        context: Context,
        onError: (String, String?) -> Unit
    ): Boolean = isAllowedType(file, allowedFileExtensions.orEmpty(), context, onError)

    /** Checks every picked file of a form upload; the first that fails stops the check. */
    fun validateFormAttachment(
        component: Component,
        files: List<NCWMultiFileModel>,
        context: Context,
        onLimitExceeded: (String) -> Unit
    ): Boolean {
        val allowed = component.config?.attachmentTypes?.map { it.lowercase() }.orEmpty()
        return files.all { picked ->
            isAllowedType(picked.file, allowed, context) { message, _ -> onLimitExceeded(message) }
        }
    }

    /** An empty list allows every extension; the comparison ignores case. */
    private fun isAllowedType(
        file: File?,
        allowedFileExtensions: List<String>,
        context: Context,
        onError: (String, String?) -> Unit
    ): Boolean {
        if (file == null || !file.isFile) {
            onError(context.getString(R.string.ncw_file_unreadable), null)
            return false
        }
        val extension = file.extension.lowercase()
        if (allowedFileExtensions.isNotEmpty() && allowedFileExtensions.none { it.trim().removePrefix(".").lowercase() == extension }) {
            onError(context.getString(R.string.ncw_file_type_not_supported, extension), null)
            return false
        }
        return true
    }

    private const val BYTES_PER_MB = 1024 * 1024
}
