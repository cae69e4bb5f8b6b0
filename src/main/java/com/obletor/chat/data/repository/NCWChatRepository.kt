/*
 * The SDK's backend calls, each through NCWApiInterface on NCWChatSdk.baseUrl. Every method answers
 * an NCWState: Success with the body of a 2xx answer, otherwise Error with the backend's message
 * (or the HTTP status) or, when the server can't be reached or the body can't be read, the
 * exception's message. MQTT credentials are also saved to NCWAwsCredentialsRepository; a file goes
 * to the upload target NCWUploadStrategy picks (private first, then public) as a form POST.
 */
package com.obletor.chat.data.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obletor.chat.data.network.NCWApiInterface
import com.obletor.chat.data.network.NCWRetrofitClient
import com.obletor.chat.model.NCWChatHistoryResult
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.NCWHistoryRequestMode
import com.obletor.chat.model.NCWRestartChatRequest
import com.obletor.chat.model.NCWSecureFromRequest
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.chat_history.NCWGetChatHistoryPayload
import com.obletor.chat.model.custom_event.NCWCustomEventRequest
import com.obletor.chat.model.custom_event.NCWReauthorizationEventRequest
import com.obletor.chat.model.device.NCWDeviceStatusRequest
import com.obletor.chat.model.endchat.NCWEndChatRequest
import com.obletor.chat.model.feedback.feedbackrequest.NCWFeedbackRequest
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.presigned_url.NCWGetMediaUploadUrl
import com.obletor.chat.model.presigned_url.NCWGetPreSignedUrl
import com.obletor.chat.model.presigned_url.NCWUploadStrategy
import com.obletor.chat.model.transcript.NCWEmailRequest
import com.obletor.chat.survey.SubmitSurveyRequest
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.logger.NCWLogEngine
import java.io.File
import java.net.URLConnection
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

class NCWChatRepository(private val context: Context) {

    private val api: NCWApiInterface by lazy {
        NCWRetrofitClient.getInstance().create(NCWApiInterface::class.java)
    }

    private suspend fun <T> call(name: String, request: suspend NCWApiInterface.() -> Response<T>): NCWState<T> =
        call(name, request) { it.body() }

    /** Success with what [data] reads from a 2xx answer; Error when that is null or anything fails. */
    private suspend fun <T, R> call(
        name: String,
        request: suspend NCWApiInterface.() -> Response<T>,
        data: (Response<T>) -> R?
    ): NCWState<R> =
        try {
            val response = api.request()
            val value = if (response.isSuccessful) data(response) else null
            if (value != null) NCWState.Success(value)
            else NCWState.Error(errorMessage(response)).also { NCWLogEngine.logError("$name: ${it.message}", tag = TAG) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NCWLogEngine.logError("$name failed", e, tag = TAG)
            NCWState.Error(e.message ?: e.toString())
        }

    /** The backend's "message" when its error body carries one, else the HTTP status. */
    private fun errorMessage(response: Response<*>): String =
        runCatching { JsonParser.parseString(response.errorBody()?.string()).asJsonObject["message"].asString }.getOrNull()
            ?: "HTTP ${response.code()} ${response.message()}"

    suspend fun getConversationId(payload: NCWGetConversationPayload, onRestart: Boolean?) =
        call("getConversationId") { getConversationId(payload, onRestart) }

    suspend fun hitAuthenticateUserApi(
        jwtToken: String,
        botRefId: String,
        autoEnableTopics: String,
        conversationId: String? = null
    ) = call("login") {
        authenticateUser(mapOf("jwtToken" to jwtToken, "botRefId" to botRefId,
            "autoEnableTopics" to autoEnableTopics, "conversationId" to conversationId))
    }

    suspend fun hitLogoutApi(jwtToken: String, botRefId: String, autoEnableTopics: String) = call("logout") {
        logout(mapOf("jwtToken" to jwtToken, "botRefId" to botRefId, "autoEnableTopics" to autoEnableTopics))
    }

    /**
     * Asks up to maxCounter times while the request fails; each failed try but the last is posted
     * to liveData, so the screen can show it while the next one runs.
     */
    suspend fun getChatHistory(
        payload: NCWGetChatHistoryPayload,
        externalId: String,
        mode: NCWHistoryRequestMode,
        maxCounter: Int,
        liveData: MutableLiveData<NCWState<NCWChatHistoryResult>>
    ): NCWState<NCWChatHistoryResult> {
        var result = call("getChatHistory") { getChatHistory(externalId, mode.name, payload) }
        repeat(maxCounter - 1) {
            if (result !is NCWState.Error) return result
            liveData.postValue(result)
            result = call("getChatHistory") { getChatHistory(externalId, mode.name, payload) }
        }
        return result
    }

    suspend fun getLanguageStrings(botRefId: String, code: String) =
        call("getLanguageStrings") { getLanguageStrings(botRefId, code) }

    suspend fun getDownloadTranscriptUrl(botRefId: String, conversationId: String) =
        call("getDownloadTranscriptUrl") { getDownloadTranscriptUrl(botRefId, conversationId) }

    suspend fun getLastMessageReqId(botRefId: String, conversationId: String) =
        call("getLastMessageReqId") { getLastMessageReqId(botRefId, conversationId) }

    suspend fun getPreSignedUrl(payload: NCWSignedUrlPayload) = call("getPreSignedUrl") { getPreSignedUrl(payload) }

    /**
     * Posts the target's signed fields (with its ACL) and then the file's plain bytes (the file is
     * kept encrypted, see NCWImageUtils). The answer names the file's URL (from the Location header
     * when public), its MIME type, name and size.
     */
    suspend fun uploadFile(mediaUri: File, response: NCWGetPreSignedUrl): NCWState<NCWGetMediaUploadUrl> {
        val target = NCWUploadStrategy.resolve(response) ?: return NCWState.Error("No upload target")
        val type = URLConnection.guessContentTypeFromName(mediaUri.name)
        val bytes = runCatching { NCWAppUtils.getEncryptedFile(context, mediaUri).openFileInput().use { it.readBytes() } }
            .getOrElse { return NCWState.Error(it.message ?: it.toString()) }
        return call("uploadFile", {
            val fields = Gson().toJsonTree(target.uploadRequest.fields).asJsonObject.entrySet()
                .associateTo(LinkedHashMap()) { it.key to it.value.asString.toRequestBody() }
            target.resolveAcl()?.let { fields["acl"] = it.toRequestBody() }
            uploadFile(target.uploadRequest.url!!, fields,
                MultipartBody.Part.createFormData("file", mediaUri.name, bytes.toRequestBody(type?.toMediaTypeOrNull())))
        }) {
            target.resolveUploadedFileUrl(it.headers()["Location"])
                ?.let { url -> NCWGetMediaUploadUrl(url, type, mediaUri.name, bytes.size.toLong()) }
        }
    }

    suspend fun sendMessage(payload: NCWWebhookPayload) = call("sendMessage") { sendMessage(payload) }

    suspend fun sendTranscript(payload: NCWEmailRequest) = call("sendTranscript") { sendTranscript(payload) }

    suspend fun hitEndChatAPI(request: NCWEndChatRequest) = call("endChat") { endChat(request) }

    suspend fun hitFeedbackAPI(request: NCWFeedbackRequest) = call("feedback") { feedback(request) }

    suspend fun hitCustomEventRequestAPI(request: NCWCustomEventRequest) = call("customEvent") { customEvent(request) }

    suspend fun hitReauthorizationEventRequestAPI(request: NCWReauthorizationEventRequest) =
        call("reauthorizationEvent") { reauthorizationEvent(request) }

    suspend fun hitRestartRequestAPI(request: NCWRestartChatRequest) = call("restartChat") { restartChat(request) }

    suspend fun hitTermsRequestAPI(request: NCWRestartChatRequest) = call("termsEvent") { termsEvent(request) }

    suspend fun hitSecureFormRequest(request: NCWSecureFromRequest) = call("secureForm") { secureForm(request) }

    suspend fun hitSubmitSurveyRequestAPI(request: SubmitSurveyRequest) = call("submitSurvey") { submitSurvey(request) }

    suspend fun getSurveyRule(botRefID: String) = call("getSurveyRule") { getSurveyRule(botRefID) }

    suspend fun getAWSMQTTCredentials(botRef: String, conversationId: String) =
        call("getAWSMQTTCredentials") { getAWSMQTTCredentials(botRef, conversationId) }.also {
            if (it is NCWState.Success) NCWAwsCredentialsRepository.getInstance(context).saveAWSCredentials(it.data)
        }

    suspend fun updateDeviceStatus(request: NCWDeviceStatusRequest) = call("updateDeviceStatus") { updateDeviceStatus(request) }

    private companion object {
        const val TAG = "NCWChatRepository"
    }
}
