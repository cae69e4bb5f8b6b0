/*
 * Parses dates and URLs for the chat widget. The two date helpers return null when a string does
 * not match its pattern. getFileSizeFromUrl sends an HTTPS HEAD request on a new thread and
 * reports the result through a callback. parseFormUrl reads a fixed set of form-text keys via
 * extractQueryParams into FormUrlData, and buildWebViewUrl removes those same keys so the WebView
 * never receives them. Each URL helper falls back to a default (the input, an empty map or default
 * data) instead of throwing.
 */
package com.obletor.chat.utils

import com.obletor.chat.utils.logger.NCWLogEngine
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NCWParsingUtils {

    /** SDK-internal query keys, excluded from WebView URLs */
    private val SDK_INTERNAL_QUERY_KEYS = setOf(
        "originalText", "originalButtonText",
        "submittedText", "submittedButtonText",
        "closedText", "closedButtonText",
        "webviewTitle", "webviewSubtitle",
        "disableButtonOnSubmit", "disableButtonOnClose"
    )

    /**
     * Parses a date string in "MM-dd-yyyy" format to a `Date` object.
     *
     * @param dateString The date string to be parsed.
     * @return A `Date` object if parsing is successful; otherwise, null.
     */
    fun parseDate(dateString: String): Date? {
        // Define the date format
        val dateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())

        // Parse the date string to a Date object
        return try {
            // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
            // into the next year instead of failing.
            dateFormat.parse(dateString)
        } catch (e: ParseException) {
            null  // Return null if parsing fails
        }
    }

    /**
     * Converts a date string from "MM/dd/yyyy" format to "MM-dd-yyyy" format.
     *
     * @param dateStr A date string in the format "MM/dd/yyyy".
     * @return A date string in the format "MM-dd-yyyy", or null if parsing fails.
     */
    fun convertDateFormat(dateStr: String): String? {
        // Locale.US keeps parsing and output independent of the device locale, and a fresh
        // formatter per call means none is shared between threads.
        val inputDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val outputDateFormat = SimpleDateFormat("MM-dd-yyyy", Locale.US)

        // Convert the string to Date first
        return try {
            val date = inputDateFormat.parse(dateStr)
            // Format the Date back to string in the desired output format
            date?.let { outputDateFormat.format(it) }
        } catch (e: ParseException) {
            null  // Return null if parsing fails
        }
    }

    /**
     * Invalid or non-https URLs call back with null synchronously on the caller's thread;
     * otherwise the callback runs later on a background thread.
     */
    fun getFileSizeFromUrl(fileUrl: String, callback: (Long?) -> Unit) {
        // Validate URL format first; only allow the https protocol
        val url = try {
            URL(fileUrl).also {
                // The return inside this inline lambda exits getFileSizeFromUrl itself, so no
                // connection is ever opened for a rejected protocol.
                if (!it.protocol.equals("https", ignoreCase = true)) {
                    callback(null)
                    return
                }
            }
        } catch (e: Exception) {
            callback(null)
            return
        }

        // The callback runs on this new thread, so callers that update UI must switch threads
        // themselves.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "HEAD"
                    connect()
                }
                // This is -1 when the server sends no Content-Length, so the callback can receive
                // -1 as well as null.
                val size = connection.contentLengthLong
                callback(size)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Strips SDK-internal query parameters from a URL before loading it in a WebView.
     */
    fun buildWebViewUrl(url: String?): String {
        // Null becomes "" and an empty string is returned as is.
        if (url.isNullOrEmpty()) return url ?: ""
        return try {
            // Split hash fragment (part after #); it is kept unchanged
            val hashIndex = url.indexOf('#')
            val hashPart = if (hashIndex >= 0) url.substring(hashIndex) else ""
            val beforeHash = if (hashIndex >= 0) url.substring(0, hashIndex) else url

            val queryIndex = beforeHash.indexOf('?')
            if (queryIndex < 0) return beforeHash + hashPart

            val basePart = beforeHash.substring(0, queryIndex)
            val queryPart = beforeHash.substring(queryIndex + 1)

            // Dropping empty segments removes the stray separators left by "&&" or a trailing "&".
            val params = queryPart.split("&").filter { it.isNotEmpty() }
            val cleanParams = params.filter { param ->
                val key = try {
                    // Only the key is decoded, so percent-encoded internal keys still match; kept
                    // parameters are appended in their original encoded form, and malformed
                    // encoding falls back to the raw key.
                    URLDecoder.decode(param.substringBefore("="), "UTF-8")
                } catch (_: IllegalArgumentException) {
                    param.substringBefore("=")
                }
                key !in SDK_INTERNAL_QUERY_KEYS
            }

            buildString {
                append(basePart)
                if (cleanParams.isNotEmpty()) {
                    append("?")
                    append(cleanParams.joinToString("&"))
                }
                append(hashPart)
            }
        } catch (e: Exception) {
            NCWLogEngine.logError(
                "BuildWebViewUrl",
                "Error building webview url - ${e.message}"
            )
            // Any failure returns the URL unchanged.
            url
        }
    }

    /**
     * Extracts query params from the standard query string or, if there is none,
     * from the part of the hash fragment after '?'.
     */
    fun extractQueryParams(url: String?): Map<String, String> {
        if (url.isNullOrEmpty()) return emptyMap()
        return try {
            val parsedUrl = URL(url)
            val query = parsedUrl.query
                ?: parsedUrl.ref?.let { ref ->
                    val idx = ref.indexOf('?')
                    if (idx >= 0) ref.substring(idx + 1) else null
                }
                ?: return emptyMap()
            query.split("&")
                .mapNotNull { param ->
                    val idx = param.indexOf("=")
                    // Segments without "=" are skipped, keys stay encoded while values are
                    // decoded, and for duplicate keys toMap keeps the last value.
                    if (idx != -1) {
                        param.substring(0, idx) to URLDecoder.decode(
                            param.substring(idx + 1), "UTF-8"
                        )
                    } else null
                }.toMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Parses URL query params for form customization text.
     * Supports both standard query (?key=val) and hash fragment (#?key=val) formats.
     */
    fun parseFormUrl(url: String?): FormUrlData {
        if (url.isNullOrEmpty()) return FormUrlData()
        return try {
            val params = extractQueryParams(url)
            // Missing text keys become "", while the title and subtitle stay null; each flag is
            // true only for a case-insensitive "true", and a missing key gives false.
            FormUrlData(
                originalText = params["originalText"] ?: "",
                originalButtonText = params["originalButtonText"] ?: "",
                submittedText = params["submittedText"] ?: "",
                submittedButtonText = params["submittedButtonText"] ?: "",
                closedText = params["closedText"] ?: "",
                closedButtonText = params["closedButtonText"] ?: "",
                webviewTitle = params["webviewTitle"],
                webviewSubtitle = params["webviewSubtitle"],
                disableOnSubmit = params["disableButtonOnSubmit"].equals("true", ignoreCase = true),
                disableOnClose = params["disableButtonOnClose"].equals("true", ignoreCase = true)
            )
        } catch (_: Exception) { FormUrlData() }
    }

    /**
     * This default instance is what parseFormUrl returns for null, empty or unparseable URLs.
     */
    data class FormUrlData(
        val originalText: String = "",
        val originalButtonText: String = "",
        val submittedText: String = "",
        val submittedButtonText: String = "",
        val closedText: String = "",
        val closedButtonText: String = "",
        val webviewTitle: String? = null,
        val webviewSubtitle: String? = null,
        val disableOnSubmit: Boolean = false,
        val disableOnClose: Boolean = false
    )
}
