/*
 * The chat backend's HTTP API, for Retrofit (NCWRetrofitClient): one suspend method per call the
 * SDK makes, each answering the raw Response. Paths sit under api/v1 of NCWChatSdk.baseUrl; the
 * SDK headers (bot, conversation, user, auth) come from NCWRetrofitClient's interceptor, and a
 * header given here wins over it. The upload goes to the presigned URL the backend hands out.
 */
package com.obletor.chat.data.network

import com.obletor.chat.VoiceEngine.models.NCWSpeechRequest
import com.obletor.chat.VoiceEngine.models.NCWSpeechResponse
import com.obletor.chat.model.NCWBotPciPolicyResponse
import com.obletor.chat.model.NCWChatHistoryResult
import com.obletor.chat.model.NCWGetConversationIdResponse
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.NCWLastMessageReqIdResponse
import com.obletor.chat.model.NCWRestartChatRequest
import com.obletor.chat.model.NCWSecureFromRequest
import com.obletor.chat.model.auth.NCWLoginResponse
import com.obletor.chat.model.auth.NCWLogoutResponse
import com.obletor.chat.model.awsmqtt.NCWAwsCredentials
import com.obletor.chat.model.chat_history.NCWGetChatHistoryPayload
import com.obletor.chat.model.custom_event.NCWCustomEventRequest
import com.obletor.chat.model.custom_event.NCWReauthorizationEventRequest
import com.obletor.chat.model.device.NCWDeviceStatusRequest
import com.obletor.chat.model.device.NCWDeviceStatusResponse
import com.obletor.chat.model.endchat.NCWEndChatRequest
import com.obletor.chat.model.endchat.NCWEndChatResponse
import com.obletor.chat.model.feedback.feedbackrequest.NCWFeedbackRequest
import com.obletor.chat.model.language.NCWLanguageStrings
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.presigned_url.NCWGetPreSignedUrl
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.model.transcript.NCWEmailRequest
import com.obletor.chat.model.transcript.NCWTranscriptUrlResponse
import com.obletor.chat.survey.SubmitSurveyRequest
import com.obletor.chat.ui.viewmodel.NCWSendMessageResponse
import com.obletor.chat.ui.viewmodel.NCWSurveyRuleResponse
import com.obletor.chat.utils.voiceSttManager.NCWSpeechTokenResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * NCWChatRepository builds this interface lazily through NCWRetrofitClient and runs every call in
 * its `call` helper. Because each method returns Response, a non-2xx status does not throw. The
 * helper checks isSuccessful and the body itself, so an error status or a missing body becomes
 * NCWState.Error, while an unreachable server throws and is caught there.
 */
interface NCWApiInterface {

    @POST("api/v1/getConversationId")
    suspend fun getConversationId(
        @Body payload: NCWGetConversationPayload,
        @Query("onRestart") onRestart: Boolean?
    ): Response<NCWGetConversationIdResponse>

    /** Body: jwtToken, botRefId, autoEnableTopics and the current conversationId, if any. */
    @POST("api/v1/login")
    suspend fun authenticateUser(@Body body: Map<String, String?>): Response<NCWLoginResponse>

    /** Body: jwtToken, botRefId, autoEnableTopics. */
    @POST("api/v1/logout")
    suspend fun logout(@Body body: Map<String, String?>): Response<NCWLogoutResponse>

    /**
     * NCWChatRepository passes mode as the enum's name, INITIAL or PAGING, and retries this call
     * up to its maxCounter while it fails. With maxCounter 3 and every try failing, it makes three
     * calls and posts the first two errors to LiveData.
     */
    @POST("api/v1/getChatHistory")
    suspend fun getChatHistory(
        @Header("x-external-id") externalId: String,
        @Query("mode") mode: String,
        @Body payload: NCWGetChatHistoryPayload
    ): Response<NCWChatHistoryResult>

    /**
     * The bot ref id travels as an explicit header rather than in a body or query.
     */
    @GET("api/v1/getThemeConfig")
    suspend fun getThemeConfig(@Header("x-bot-ref-id") botRefId: String): Response<NCWThemeResponse>

    /**
     * The bot is named in a header and the language in the code query parameter; the answer holds
     * the end-chat texts, form field labels and inactivity overlay strings.
     */
    @GET("api/v1/getLanguageStrings")
    suspend fun getLanguageStrings(
        @Header("x-bot-ref-id") botRefId: String,
        @Query("code") code: String
    ): Response<NCWLanguageStrings>

    /**
     * Both ids go as explicit headers, so the answer is for this one conversation.
     */
    @GET("api/v1/getDownloadTranscriptUrl")
    suspend fun getDownloadTranscriptUrl(
        @Header("x-bot-ref-id") botRefId: String,
        @Header("x-conversation-id") conversationId: String
    ): Response<NCWTranscriptUrlResponse>

    /**
     * Takes the same pair of headers as the transcript URL call, with a different answer type.
     */
    @GET("api/v1/getLastMessageReqId")
    suspend fun getLastMessageReqId(
        @Header("x-bot-ref-id") botRefId: String,
        @Header("x-conversation-id") conversationId: String
    ): Response<NCWLastMessageReqIdResponse>

    /**
     * NCWChatRepository passes this answer to its uploadFile, where NCWUploadStrategy.resolve
     * picks the target; if no target resolves, the upload ends as "No upload target" without any
     * request.
     */
    @POST("api/v1/getPreSignedUrl")
    suspend fun getPreSignedUrl(@Body payload: NCWSignedUrlPayload): Response<NCWGetPreSignedUrl>

    /** S3-style form POST to a presigned URL: the signed fields first, then the file. */
    @Multipart
    @POST
    suspend fun uploadFile(
        @Url url: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    ): Response<Unit>

    /**
     * sendTranscript, feedback, secureForm and submitSurvey answer with this same
     * NCWSendMessageResponse type.
     */
    @POST("api/v1/sendMessage")
    suspend fun sendMessage(@Body payload: NCWWebhookPayload): Response<NCWSendMessageResponse>

    @POST("api/v1/sendTranscript")
    suspend fun sendTranscript(@Body payload: NCWEmailRequest): Response<NCWSendMessageResponse>

    /**
     * customEvent, reauthorizationEvent, restartChat and termsEvent answer with this same
     * NCWEndChatResponse type.
     */
    @POST("api/v1/endChat")
    suspend fun endChat(@Body request: NCWEndChatRequest): Response<NCWEndChatResponse>

    @POST("api/v1/feedback")
    suspend fun feedback(@Body request: NCWFeedbackRequest): Response<NCWSendMessageResponse>

    @POST("api/v1/customEvent")
    suspend fun customEvent(@Body request: NCWCustomEventRequest): Response<NCWEndChatResponse>

    @POST("api/v1/reauthorizationEvent")
    suspend fun reauthorizationEvent(@Body request: NCWReauthorizationEventRequest): Response<NCWEndChatResponse>

    /**
     * restartChat and termsEvent take the same NCWRestartChatRequest body, so only the path tells
     * the two events apart.
     */
    @POST("api/v1/restartChat")
    suspend fun restartChat(@Body request: NCWRestartChatRequest): Response<NCWEndChatResponse>

    @POST("api/v1/termsEvent")
    suspend fun termsEvent(@Body request: NCWRestartChatRequest): Response<NCWEndChatResponse>

    /**
     * The request names the bot, the conversation and the bot request whose secure form is wanted.
     */
    @POST("api/v1/secureForm")
    suspend fun secureForm(@Body request: NCWSecureFromRequest): Response<NCWSendMessageResponse>

    @POST("api/v1/submitSurvey")
    suspend fun submitSurvey(@Body request: SubmitSurveyRequest): Response<NCWSendMessageResponse>

    @GET("api/v1/getSurveyRule")
    suspend fun getSurveyRule(@Header("x-bot-ref-id") botRefId: String): Response<NCWSurveyRuleResponse>

    /**
     * NCWChatRepository saves these credentials to NCWAwsCredentialsRepository, but only when the
     * answer is a Success.
     */
    @GET("api/v1/getAWSMQTTCredentials")
    suspend fun getAWSMQTTCredentials(
        @Header("x-bot-ref-id") botRefId: String,
        @Header("x-conversation-id") conversationId: String
    ): Response<NCWAwsCredentials>

    @POST("api/v1/updateDeviceStatus")
    suspend fun updateDeviceStatus(@Body request: NCWDeviceStatusRequest): Response<NCWDeviceStatusResponse>

    /**
     * Takes no parameters, so the bot is identified only by the interceptor's headers. The payload
     * and its masking setting may each be null in the answer.
     */
    @GET("api/v1/getBotPciPolicy")
    suspend fun getBotPciPolicy(): Response<NCWBotPciPolicyResponse>

    /**
     * The body comes back as a raw ResponseBody with no converter applied, so the caller must read
     * it and close it.
     */
    @GET("api/v1/getFormConstant")
    suspend fun getFormConstant(@Query("fileName") fileName: String): Response<ResponseBody>

    /**
     * applyNormalization is a non-null Boolean, so the query always carries true or false.
     */
    @POST("api/v1/getStreamingSpeech")
    suspend fun getStreamingSpeech(
        @Query("applyNormalization") applyNormalization: Boolean,
        @Header("x-bot-ref-id") botRefId: String,
        @Header("x-conversation-id") conversationId: String,
        @Body ncwSpeechRequest: NCWSpeechRequest
    ): Response<NCWSpeechResponse>

    /**
     * Like the speech call above, it names the bot and conversation through explicit headers.
     */
    @GET("api/v1/getSpeechToken")
    suspend fun getSpeechTokenAsync(
        @Header("x-bot-ref-id") botRefId: String,
        @Header("x-conversation-id") conversationId: String
    ): Response<NCWSpeechTokenResponse>
}
