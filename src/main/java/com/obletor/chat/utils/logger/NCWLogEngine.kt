/*
 * Gates each log call by level filter, scope visibility and, in logDetailed, an optional file
 * allow-list, then joins the items into one space-separated string and passes it to logToAndroid,
 * which runs the nested sanitizer on it and emits the result through android.util.Log (nothing
 * while isEnabled is off). The settings are mutable singleton fields shared by every
 * caller, so changing filterLevel or includeFileInfo affects all later calls from anywhere. The
 * sanitizer returns early on messages with no sensitive substring. Otherwise it masks header
 * values, then key-value pairs, then multipart form fields, in that order.
 */
package com.obletor.chat.utils.logger

import android.util.Log

object NCWLogEngine {
    var isEnabled: Boolean = true
    /**
     * The default drops DEBUG and passes INFO, WARN and ERROR.
     */
    internal var filterLevel: NCWLogFilter = NCWLogFilter.INFO_AND_ABOVE
    /**
     * An empty set lets every file through logDetailed.
     */
    private var allowedLogFiles: Set<String> = setOf()
    internal var includeFileInfo: Boolean = false

    fun logMessage(
        level: NCWLogLevel = NCWLogLevel.INFO,
        scope: NCWLogScope = NCWLogScope.INTERNAL_ONLY,
        vararg items: Any?,
        tag: String
    ) {
        if (!filterLevel.allows(level)) return
        if (!scope.isVisible) return
        // Null items print as "null", so ("a", null, 3) gives "a null 3".
        val message = items.joinToString(" ", transform = ::itemText)
        logToAndroid(level, message, tag, scope)
    }

    fun logDetailed(
        level: NCWLogLevel = NCWLogLevel.INFO,
        file: String,
        line: Int,
        scope: NCWLogScope = NCWLogScope.INTERNAL_ONLY,
        vararg items: Any?,
        tag: String
    ) {
        if (!filterLevel.allows(level)) return
        if (!scope.isVisible) return
        // File names are compared exactly and case-sensitively, so "Foo.kt" does not match
        // "foo.kt".
        if (allowedLogFiles.isNotEmpty() && !allowedLogFiles.contains(file)) return
        val rawMessage = items.joinToString(" ", transform = ::itemText)
        val message = if (includeFileInfo) "[$file:$line] $rawMessage" else rawMessage
        logToAndroid(level, message, tag, scope)
    }

    @JvmStatic
    fun logInfo(vararg items: Any?, scope: NCWLogScope = NCWLogScope.INTERNAL_ONLY, tag: String = "NCWLog") {
        logMessage(NCWLogLevel.INFO, scope, *items, tag = tag)
    }

    @JvmStatic
    fun logError(vararg items: Any?, scope: NCWLogScope = NCWLogScope.INTERNAL_ONLY, tag: String = "NCWLog") {
        logMessage(NCWLogLevel.ERROR, scope, *items, tag = tag)
    }

    @JvmStatic
    fun logDebugContext(
        vararg items: Any?,
        file: String = Thread.currentThread().stackTrace[3].fileName ?: "Unknown",
        line: Int = Thread.currentThread().stackTrace[3].lineNumber,
        scope: NCWLogScope = NCWLogScope.INTERNAL_ONLY,
        tag: String
    ) {
        logDetailed(NCWLogLevel.DEBUG, file, line, scope, *items, tag = tag)
    }

    internal fun logToAndroid(level: NCWLogLevel, message: String, tag: String = "NCWLog", scope: NCWLogScope) {
        if (!isEnabled) return
        val safeMessage = try {
            NCWLogSanitizer.sanitize(message)
        } catch (e: Exception) {
            return // a message the sanitizer fails on is dropped, never emitted unmasked
        }
        when (level) {
            NCWLogLevel.DEBUG -> Log.d(tag, safeMessage)
            NCWLogLevel.INFO -> Log.i(tag, safeMessage)
            NCWLogLevel.WARN -> Log.w(tag, safeMessage)
            NCWLogLevel.ERROR -> Log.e(tag, safeMessage)
        }
    }

    /** Many callers pass arrayOf(...) as one item; its elements are joined like separate items. */
    private fun itemText(item: Any?): String =
        if (item is Array<*>) item.joinToString(" ") else item.toString()

    /** The host's setting: NONE silences the engine, ERROR lets only errors through, INFO all logs. */
    internal fun setLogLevel(level: ObletorSDKLogLevel) {
        isEnabled = level != ObletorSDKLogLevel.NONE
        filterLevel = if (level == ObletorSDKLogLevel.ERROR) NCWLogFilter.ONLY_ERRORS else NCWLogFilter.ALL
    }

    object NCWLogSanitizer {
        private val sensitiveKeys: Set<String> = setOf(
            "token",
            "authorization",
            "apikey",
            "api_key",
            "password",
            "secret",
            "jwt",
            "access_token",
            "mixPanelToken",
            "refresh_token",
            "id_token",
            "client_secret",
            "auth_token",
            "x-auth-token",
            "x-api-key",
            "clientid",
            "client_id",
            "key",
            "datadogSDKClientToken",
            "sessionid",
            "session_id",
            "accessKeyId",
            "SessionToken",
            "secretAccessKey",
            "IoTHostEndPoint"
        )

        // Upper bound on message length for the regex pipeline
        private const val MAX_SAFE_LENGTH = 200_000

        fun sanitize(message: String): String {
            // Skip the regex pipeline if the log is very large
            if (message.length > MAX_SAFE_LENGTH) {
                return "[log message too large to sanitize safely — ${message.length} chars, not logged]"
            }

            val lower = message.lowercase()
            // Matching is by plain substring, ignoring case, so a message containing "monkey"
            // still takes the slow path because of "key".
            if (!lower.contains("bearer") && sensitiveKeys.none { lower.contains(it.lowercase()) }) return message

            val headerPattern = Regex("""(?i)\b(authorization\s*[:=]\s*)(?:"[^"]*"|[^\r\n]+)""")
            // A quoted value is masked, or else the rest of the line, keeping the label:
            // "Authorization: Bearer abc" becomes "Authorization: ***".
            var result = headerPattern.replace(message, "\$1***")

            for (key in sensitiveKeys) {
                // The value is either a quoted string with escapes or an unquoted run that ends at
                // whitespace, comma, ampersand or a closing bracket; "password=abc&x=1" becomes
                // "password="***"&x=1".
                val keyValuePattern = Regex(
                    """(?i)(\b$key\b\s*(?:=|:)\s*|"$key"\s*:\s*)(?:"((?:\\.|[^"\\])*)"|([^\r\n&,\s}\]\)]+))"""
                )
                result = keyValuePattern.replace(result) { matchResult ->
                    matchResult.groupValues[1] + "\"***\""
                }
            }

            for (key in sensitiveKeys) {
                // The lazy match stops at the first CRLF after the blank line, so only the first
                // line of a field body is masked.
                val multipartPattern = Regex("""(?is)(name="$key"\r\n\r\n)(.*?)(\r\n)""")
                result = multipartPattern.replace(result) { matchResult ->
                    matchResult.groupValues[1] + "***" + matchResult.groupValues[3]
                }
            }

            return result
        }
    }
}
