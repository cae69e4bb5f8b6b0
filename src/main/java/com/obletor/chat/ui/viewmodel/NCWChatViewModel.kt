/*
 * The chat screen's view model: the repository and the LiveData fields that the view-model pieces
 * in this package (one extension function per backend call) write on the main thread, the flow of
 * raw MQTT messages that NCWAwsIotManager feeds and ChatMessageCollector collects, and the local
 * echo of the user's own messages. Members called under one name whose twin stands under another
 * point at the twin.
 */
package com.obletor.chat.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.NCWChatHistoryResult
import com.obletor.chat.model.NCWLastMessageReqIdResponse
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.auth.NCWLoginResponse
import com.obletor.chat.model.auth.NCWLogoutResponse
import com.obletor.chat.model.awsmqtt.NCWAwsCredentials
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.device.NCWDeviceStatusRequest
import com.obletor.chat.model.endchat.NCWEndChatResponse
import com.obletor.chat.model.language.NCWLanguageStrings
import com.obletor.chat.model.media_payload.NCWMultiFileModel
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.presigned_url.NCWGetMediaUploadUrl
import com.obletor.chat.model.presigned_url.NCWGetPreSignedUrl
import com.obletor.chat.model.transcript.NCWTranscriptUrlResponse
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWThemeUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NCWChatViewModel(application: Application) : AndroidViewModel(application) {

    internal val chatRepository = NCWChatRepository(application)

    internal val _loginResponse = MutableLiveData<NCWState<NCWLoginResponse>>()
    internal val _getConversationId = MutableLiveData<NCWState<*>>()
    internal val _getAWSMQTTCredentials = MutableLiveData<NCWState<NCWAwsCredentials>>()
    internal val _getChatHistory = MutableLiveData<NCWState<NCWChatHistoryResult>>()
    internal val _getLanguage = MutableLiveData<NCWState<NCWLanguageStrings>>()
    internal val _getLastReqId = MutableLiveData<NCWState<NCWLastMessageReqIdResponse>>()
    internal val _getTranscriptUrl = NCWSingleLiveEvent<NCWState<NCWTranscriptUrlResponse>>()
    internal val _getSignedUrl = MutableLiveData<NCWState<NCWGetPreSignedUrl>>()
    internal val _getUploadedMediaUrl = NCWSingleLiveEvent<NCWState<NCWGetMediaUploadUrl>>()
    internal val _errorFile = NCWSingleLiveEvent<NCWSignedUrlPayload?>()
    internal val _sendMessage = MutableLiveData<NCWState<NCWSendMessageResponse>>()
    internal val _restartResponse = NCWSingleLiveEvent<NCWState<NCWEndChatResponse>>()
    internal val _termsResponse = MutableLiveData<NCWState<*>>()
    internal val _reauthorizationEventResponse = MutableLiveData<NCWState<NCWEndChatResponse>>()
    internal val _customEventResponse = MutableLiveData<NCWState<NCWEndChatResponse>>()
    internal val _endChatResponse = MutableLiveData<NCWState<NCWEndChatResponse>>()
    internal val _feedbackResponse = MutableLiveData<NCWState<NCWSendMessageResponse>>()
    internal val _logoutResponse = MutableLiveData<NCWState<NCWLogoutResponse?>>()
    internal val _surveyRuleResponse = MutableLiveData<NCWState<NCWSurveyRuleResponse>>()
    internal val _surveyResponse = MutableLiveData<NCWState<NCWSendMessageResponse>>()
    internal val _secureFormResponse = MutableLiveData<NCWState<NCWSendMessageResponse>>()

    /** The user's own messages, each shown once in the list before the backend has them. */
    internal val localMessage = NCWSingleLiveEvent<NCWMessage>()

    /** Unlimited, so no MQTT message is lost while the collector is busy. */
    private val awsMessages = Channel<String>(Channel.UNLIMITED)
    internal val awsMessageFlow: Flow<String> = awsMessages.receiveAsFlow()

    /** Runs one of the suspend pieces off the main thread; each switches to Main for its result. */
    internal fun launchIO(block: suspend NCWChatViewModel.() -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    fun updateAwsMessage(text: String) {
        awsMessages.trySend(text)
    }

    /** Nothing is asked without both ids. */
    fun getAWSMQTTCredentials(botRefId: String?, conversationId: String?) {
        if (botRefId == null || conversationId == null) return
        launchIO { fetchAWSMQTTCredentials(botRefId, conversationId) }
    }

    /** Records a message the user sent (typed text or a form's label) as a local row. */
    fun sendMessage(label: String, timestamp: Long) {
        val id = NCWThemeUtils.lastSentMessageId
        localMessage.value = NCWMessage(
            message = label, messageID = id, timestamp = timestamp, role = "REQUEST", sender = "USER",
            messagePayload = NCWMessagePayload(id, label, label, timestamp)
        )
    }

    /** Called by NCWDeviceStatusManager from its IO loop; the answer is not used. */
    fun updateDeviceStatus(request: NCWDeviceStatusRequest) {
        viewModelScope.launch(Dispatchers.IO) { chatRepository.updateDeviceStatus(request) }
    }

    internal fun updateConversationId(result: NCWState<*>) = publishConversationId(result)

    internal fun handleLogoutResult(result: NCWState<NCWLogoutResponse?>, viewModel: NCWChatViewModel) =
        viewModel.setLogoutResponse(result)

    internal suspend fun hitTermsWebHookResult(result: NCWState<*>) = postTermsResponse(result)

    internal suspend fun hitTermsWebHookError(e: Exception) = postTermsError(e)

    internal suspend fun getSurveyRuleResult(result: NCWState<NCWSurveyRuleResponse>) = setSurveyRuleResponse(result)

    internal fun handleTranscriptResult(result: NCWState<NCWSendMessageResponse>) = sendTranscriptResult(result)

    /**
     * Uploads the first of [files] (its presigned target, then the file) and goes on with the rest.
     * The outcome goes through processNextFileUploadResult: the uploaded file's URL, or the file's
     * request as the failed one when either step fails.
     */
    internal suspend fun processNextFile(files: List<NCWMultiFileModel>) {
        val next = files.firstOrNull() ?: return
        val request = NCWSignedUrlPayload(NCWChatSdk.botRefId, NCWThemeUtils.peekConversationID(), next.fileName, next.fileType)
        val uploaded = next.file?.let { uploadThroughPreSignedUrl(request, it) }
        val result = uploaded?.takeIf { it is NCWState.Success } ?: NCWState.SendMessageError(request)
        withContext(Dispatchers.Main) { processNextFileUploadResult(result) }
        processNextFile(files.drop(1))
    }

    /** Asks for [file]'s presigned target, then uploads it there; null when there is no target. */
    internal suspend fun uploadThroughPreSignedUrl(request: NCWSignedUrlPayload, file: File) =
        (chatRepository.getPreSignedUrl(request) as? NCWState.Success)?.let { chatRepository.uploadFile(file, it.data) }
}
