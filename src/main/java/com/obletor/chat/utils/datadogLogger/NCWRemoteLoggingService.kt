/*
 * Turns log calls into queued HTTP uploads. send launches a coroutine on the shared scope, drops
 * the log if botRefId is missing, then has makeRequest build a POST to the base URL plus
 * /api/v1/datadog, with a logLevel query parameter, a JSON body wrapped under requestBody, and the
 * SDK's headers. The finished request is handed to NCWLogUploadQueue. Every failure is logged
 * locally and the entry is dropped. resetScope cancels pending work and rebuilds the scope from
 * the current job and dispatcher.
 */
package com.obletor.chat.utils.datadogLogger

import com.google.gson.Gson
import com.obletor.chat.BuildConfig
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider
import com.obletor.chat.utils.logger.NCWLogEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object NCWRemoteLoggingService {
    private const val LOG_LEVEL_QUERY_KEY = "logLevel"
    private const val ERROR_ORIGIN = "OBLETOR"
    private const val REQUEST_BODY_KEY = "requestBody"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    /**
     * Catches anything escaping the launch body's own try and logs it locally; the SupervisorJob
     * keeps one failed child from cancelling its siblings.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        NCWLogEngine.logDebugContext(
            "Unhandled error in RemoteLog coroutine: ${throwable.message}",
            tag = "RemoteLog"
        )
    }

    internal var dispatcher = Dispatchers.IO

    internal var job: CompletableJob = SupervisorJob()

    /**
     * Built once from job and dispatcher, so reassigning dispatcher changes nothing until
     * resetScope rebuilds the scope.
     */
    internal var scope = CoroutineScope(job + dispatcher + exceptionHandler)

    fun send(
        level: NCWLogSeverity,
        name: String,
        message: String,
        metadata: Map<String, Any?>
    ) {
        val requestPrefix = "RemoteLog API Request -> POST "
        // Returns at once; botRefId, base URL and headers are read when the coroutine runs, not
        // when send is called.
        scope.launch {
            try {
                val safeBotRefId = NCWChatSdk.botRefId
                if (safeBotRefId.isNullOrBlank()) {
                    NCWLogEngine.logDebugContext("botRefId missing. Dropping remote log.", tag = "RemoteLog")
                    return@launch
                }
                val request = makeRequest(
                    level = level,
                    botRefId = safeBotRefId,
                    name = name,
                    message = message,
                    metadata = metadata
                )
                if (request == null) {
                    NCWLogEngine.logDebugContext("Failed to build remote log request.", tag = "RemoteLog")
                    return@launch
                }
                NCWLogEngine.logInfo("$requestPrefix${request.url}", tag = "RemoteLog")
                // Only enqueues; when and how the request is sent is left to the queue.
                NCWLogUploadQueue.enqueue(request)
            } catch (e: Exception) {
                NCWLogEngine.logDebugContext(
                    "Error building remote log request: ${e.message}",
                    tag = "RemoteLog"
                )
            }
        }
    }

    private fun makeRequest(
        level: NCWLogSeverity,
        botRefId: String,
        name: String,
        message: String,
        metadata: Map<String, Any?>
    ): Request? {
        val base = NCWChatSdk.baseUrl.trimEnd('/') + "/api/v1/datadog"
        val baseUrl = base.toHttpUrlOrNull() ?: return null
        val url = baseUrl.newBuilder().addQueryParameter(LOG_LEVEL_QUERY_KEY, level.remoteLevel).build()

        // Insertion order fixes the JSON field order, and later puts win: metadata can override
        // conversationId and userId, but the fixed fields written after it override metadata keys
        // of the same name.
        val bodyParams = linkedMapOf<String, Any?>()
        val conversationId = NCWThemeUtils.peekConversationID().orEmpty()
        if (conversationId.isNotBlank()) {
            bodyParams["conversationId"] = conversationId
        }
        val appContext = NCWContextProvider.getAppContextOrNull()
        if (appContext != null) {
            // May create and store a new id on first use, so this call can write to local storage.
            val uniqueUserId = NCWAppDataStore(appContext).getOrCreateUniqueUserId()
            if (uniqueUserId.isNotBlank()) {
                bodyParams["userId"] = uniqueUserId
            }
        }
        for ((key, value) in metadata) {
            bodyParams[key] = value
        }
        bodyParams["botRefId"] = botRefId
        bodyParams["name"] = name
        bodyParams["message"] = message
        // Same collapsed value as the query parameter, e.g. notice is sent as "info" in both
        // places.
        bodyParams["logLevel"] = level.remoteLevel
        bodyParams["errorOrigin"] = ERROR_ORIGIN
        // A fresh formatter is created on each call, so concurrent coroutines never share one
        // SimpleDateFormat; the time is rendered in UTC with milliseconds.
        bodyParams["createdAt"] = createdAtFormatter().format(Date())
        bodyParams["userAgent"] = makeUserAgent()

        val requestBody = mapOf(REQUEST_BODY_KEY to bodyParams)
        val body = gson.toJson(requestBody).toRequestBody(jsonMediaType)

        val requestBuilder = Request.Builder()
            .url(url)
            .post(body)

        // Blank values are skipped, and header() replaces any earlier value under the same name.
        for ((key, value) in NCWChatSdk.finalHeaderMap) {
            if (value.isNotBlank()) {
                requestBuilder.header(key, value)
            }
        }

        return requestBuilder.build()
    }

    private fun createdAtFormatter(): SimpleDateFormat {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter
    }

    private fun makeUserAgent(): String {
        val payload = mapOf(
            "platform" to "android",
            "device" to NCWAppUtils.getDeviceName(),
            "osVersion" to NCWAppUtils.getOSVersion(),
            "sdkVersion" to BuildConfig.OBLETOR_SDK_VERSION,
            "clientAppVersion" to (NCWThemeUtils.getClientAppVersion() ?: "")
        )
        // Returned as a JSON string, so it is nested as an escaped string inside the body, not as
        // an object.
        return gson.toJson(payload)
    }

    /**
     * cancelChildren stops pending and running sends but leaves the job usable; a new
     * SupervisorJob is created only if the job was already cancelled or completed.
     */
    internal fun resetScope() {
        job.cancelChildren()
        if (!job.isActive) {
            job = SupervisorJob()
        }
        scope = CoroutineScope(job + dispatcher + exceptionHandler)
    }
}
