/*
 * Keeps file names and paths within a chosen directory. sanitizeFileName reduces a raw name to its
 * last path segment using a limited character set. safeFile resolves that name inside the
 * canonical parent and confirms containment with isInsideParent, switching to the fallback name if
 * the check fails.
 */
package com.obletor.chat.utils

import com.obletor.chat.utils.logger.NCWLogEngine
import java.io.File
import java.io.IOException

object NCWPathSanitizer {
    private const val TAG = "NCWPathSanitizer"

    fun sanitizeFileName(rawName: String?, fallback: String = "file_${System.currentTimeMillis()}"): String {
        if (rawName.isNullOrBlank()) return fallback
        // Strip directory components
        val afterLastSlash = rawName.substringAfterLast('/')
        val stripped = afterLastSlash.substringAfterLast('\\').trim()
        // Allow only safe characters for file names
        val sanitized = stripped.replace(Regex("[^A-Za-z0-9 ._()\\-]"), "_").trim('.', ' ')
        return if (sanitized.isEmpty() || sanitized == "." || sanitized == "..") fallback else sanitized
    }

    private fun isInsideParent(parent: File, child: File): Boolean {
        return try {
            // The trailing separator on both paths stops "/data/app" from matching "/data/app2/x".
            val parentCanonicalPath = parent.canonicalPath + File.separator
            val childCanonicalPath = child.canonicalFile.path + File.separator
            childCanonicalPath.startsWith(parentCanonicalPath)
        } catch (e: IOException) {
            NCWLogEngine.logError("Canonical path comparison failed: ${e.localizedMessage}", tag = TAG)
            false
        }
    }

    fun safeFile(parentDir: File, childName: String?, fallback: String = "file_${System.currentTimeMillis()}"): File? {
        return try {
            val parentCanonical = parentDir.canonicalFile
            val safeName = sanitizeFileName(childName, fallback)
            val candidate = File(parentCanonical, safeName)
            if (isInsideParent(parentCanonical, candidate)) {
                candidate
            } else {
                // Sanitize failed - fall back to generic name within parent
                NCWLogEngine.logError("Rejected path outside parent directory, using fallback name", tag = TAG)
                // The fallback name is used as given, without passing through sanitizeFileName or
                // another containment check.
                File(parentCanonical, fallback)
            }
        } catch (e: IOException) {
            NCWLogEngine.logError("Unable to resolve canonical path: ${e.localizedMessage}", tag = TAG)
            // Null is returned only when a canonical path cannot be resolved.
            null
        }
    }
}
