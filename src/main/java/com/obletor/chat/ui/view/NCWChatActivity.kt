/*
 * The chat screen. It opens a session (startChatSession: the stored conversation's MQTT
 * credentials and history, or a fresh conversation), themes itself (NCWThemeHelper), connects to
 * the conversation's MQTT topic (NCWAwsIotManager, then setUpChatConnection) and shows the
 * connection state. Messages from the topic go through ChatMessageCollector to
 * renderTheNormalMessage, which drops rows already shown and streams the rest through
 * OptimizedMessageListUpdater after the typing indicator. A typed message is masked
 * (NCWMaskingUtil), shown at once, sent to the webhook and told to the other tabs over MQTT.
 * History pages in older messages as the list reaches its top, its text masked for display. A
 * quick reply, card button, source or link the user picks in a row is sent or opened here, and a
 * thumb on a bot answer sends the feedback once and hides that answer's review control (kept to
 * one per request by NCWReviewFeedbackRules). Also decides whether an incoming
 * chunk is dropped by comparing its index with the next expected one (chunkDropReason). Picked or
 * captured files are checked, uploaded and sent as attachment messages; the settings sheet restarts
 * the chat or switches its language; the transcript comes as a link or by e-mail; a backend's
 * reauthorization request goes to the host, and the host's events go to the bot. Terms accepted at
 * launch show as a pill at the top and are sent to the backend for the conversation.
 */
package com.obletor.chat.ui.view

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.VoiceEngine.NCWSpeechManager
import com.obletor.chat.awsiot.NCWAwsIotManager
import com.obletor.chat.awsiot.NCWConnectionStatus
import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWChatHistoryResult
import com.obletor.chat.model.NCWGetConversationIdResponse
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.NCWHistoryRequestMode
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.NCWRestartChatRequest
import com.obletor.chat.model.NCWSecureFromRequest
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.chat_history.NCWGetChatHistoryPayload
import com.obletor.chat.model.chat_history.NCWHistoryRequestBody
import com.obletor.chat.model.custom_event.NCWCustomEventRequest
import com.obletor.chat.model.custom_event.NCWReauthorizationEventRequest
import com.obletor.chat.model.endchat.NCWEventData
import com.obletor.chat.model.endchat.NCWRequestBody
import com.obletor.chat.model.feedback.feedbackrequest.NCWFeedbackRequest
import com.obletor.chat.model.media_payload.NCWMultiFileModel
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload
import com.obletor.chat.model.messages.Component
import com.obletor.chat.model.messages.FileUploadData
import com.obletor.chat.model.messages.MultipleSourceDetail
import com.obletor.chat.model.messages.NCWAWSIOTWebhookPayload
import com.obletor.chat.model.messages.NCWAdditionalAttributes
import com.obletor.chat.model.messages.NCWAttachmentList
import com.obletor.chat.model.messages.NCWCarouselButton
import com.obletor.chat.model.messages.NCWGenericChannelResponse
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.messages.NCWQuickReplyOption
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.messages.NCWWebhookRequestBody
import com.obletor.chat.model.messages.createInputFieldTemporaryDisableIotPayload
import com.obletor.chat.model.messages.toNCWAWSIOTFilePayload
import com.obletor.chat.model.messages.toNCWAWSIOTImagePayload
import com.obletor.chat.model.messages.toNCWAWSIOTSchemaFormPayload
import com.obletor.chat.model.messages.toNCWAWSIOTVideoPayload
import com.obletor.chat.model.messages.toNCWAWSIOTWebhookPayload
import com.obletor.chat.model.presigned_url.NCWGetMediaUploadUrl
import com.obletor.chat.model.theme.DefaultColors.NCWColors
import com.obletor.chat.model.theme.NCWFooterStateResolver
import com.obletor.chat.model.theme.NCWFooterStatus
import com.obletor.chat.model.theme.NCWShowWarning
import com.obletor.chat.model.transcript.NCWEmailRequest
import com.obletor.chat.survey.SubmitSurveyRequest
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.NCWChatAdapter.Companion.SENDER_INDICATOR
import com.obletor.chat.ui.view.NCWChatAdapter.Companion.SENDER_LOADER
import com.obletor.chat.ui.view.NCWChatAdapter.Companion.SENDER_USER
import com.obletor.chat.ui.view.helper.NCWAlertMonitoringManager
import com.obletor.chat.ui.view.helper.NCWAttachmentMessageMapper
import com.obletor.chat.ui.view.helper.NCWBottomSheetManager
import com.obletor.chat.ui.view.helper.NCWChatAnnouncementHelper
import com.obletor.chat.ui.view.helper.NCWDeviceStatusManager
import com.obletor.chat.ui.view.helper.NCWThemeHelper
import com.obletor.chat.ui.viewmodel.NCWChatViewModel
import com.obletor.chat.ui.viewmodel.NCWSurveyRuleResponse
import com.obletor.chat.ui.viewmodel.customEventWebhookLaunch
import com.obletor.chat.ui.viewmodel.fetchChatHistory
import com.obletor.chat.ui.viewmodel.getConversationIdWithMain
import com.obletor.chat.ui.viewmodel.getDownloadTranscriptUrlWithMain
import com.obletor.chat.ui.viewmodel.getLanguageStringsWithMain
import com.obletor.chat.ui.viewmodel.hitFeedbackAPI
import com.obletor.chat.ui.viewmodel.hitReauthorizationEventWebHook
import com.obletor.chat.ui.viewmodel.hitRestartWebHook
import com.obletor.chat.ui.viewmodel.hitTermsWebHookRequest
import com.obletor.chat.ui.viewmodel.runSecureFormRequest
import com.obletor.chat.ui.viewmodel.runSubmitSurveyRequest
import com.obletor.chat.ui.viewmodel.sendMessageApiRequest
import com.obletor.chat.ui.viewmodel.sendTranscriptWork
import com.obletor.chat.ui.viewmodel.surveyRuleLaunch
import com.obletor.chat.ui.viewmodel.uploadFilesInOrder
import com.obletor.chat.utils.FileValidationUtils
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWImageUtils
import com.obletor.chat.utils.NCWParsingUtils
import com.obletor.chat.utils.NCWReviewFeedbackRules
import com.obletor.chat.utils.NCWShowMediaOptionDialog
import com.obletor.chat.utils.NCWSoundManager
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.NCWTypingUtils
import com.obletor.chat.utils.animation.NCWChatAnimationHandler
import com.obletor.chat.utils.animation.NCWDismissBehavior
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.NCWPublicEventKeys
import com.obletor.chat.utils.events.ObletorEventType
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.permission.NCWPermissionManager
import com.obletor.chat.utils.scrollToLastOrTargetMessage
import com.obletor.chat.utils.security.NCWMaskingUtil
import com.obletor.chat.utils.service.NCWConversationEndService
import com.obletor.chat.utils.service.NCWService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.NCWIdleTimeoutManager

class NCWChatActivity : NCWBaseActivity(), NCWChatActionCallback {

    val chatViewModel: NCWChatViewModel by ViewModelLazy(
        NCWChatViewModel::class, ActivityViewModelStore, ActivityViewModelFactory, ActivityCreationExtras(null)
    )

    var externalId: String? = null
    val botRefId: String? get() = NCWChatSdk.botRefId
    var voiceManager: NCWSpeechManager? = null

    val messageList: MutableList<NCWMessage> = mutableListOf()
    lateinit var messageAdapter: NCWChatAdapter
    lateinit var chatRecyclerView: RecyclerView
    lateinit var connectionHeader: TextView
    lateinit var announcementHelper: NCWChatAnnouncementHelper
    var deviceStatusManager: NCWDeviceStatusManager? = null
    private lateinit var messageInputField: EditText
    private lateinit var sendMessageIcon: ImageView
    private lateinit var soundManager: NCWSoundManager

    var isFromThumbFeedBack = false
    var isUserScrolled = false
    var isRestartChat = false
    var isFromPagingAPicall = false
    var isLoaderActive = false
    var isHistoryChatAvailable = false
    var isHistoryDataEnd = false
    var hasUsedPreviousConversationId = false
    var pagingInputAllowed = false
    var isLoadingMore = false
    var hasAutoCalledForEmptyResponse = false
    var isFirstTimeConversationEstablished = false
    var disableChatInputReceived = false
    var historyTimestamp: Long? = null
    var previousConversationId: String? = null
    val isPushNotificationEnabled: Boolean
        get() = themeData?.pushNotification?.let { it.enabled && it.activeEnabled } == true

    /** Insertion-ordered, so ChatMessageCollector evicts the oldest turn first. */
    val completedTurnKeys: MutableSet<String> = LinkedHashSet()
    val msgFlowTag = "AWSMessageFlow"

    /** The rows shown or being streamed, by [rowKey], so a message delivered twice shows once. */
    private val renderedKeys = HashSet<String>()
    /** The next chunk index of each answer still streaming in, by ChatMessageCollector's turn key. */
    private val expectedChunkIndexes = HashMap<String, Int>()
    private var renderJob: Job? = null
    private var isStreamingText = false
    private var isConnectionSetUp = false
    private var indicatorShownAt = 0L
    private val tabId by lazy { appDataStore.getOrCreateUniqueTabId() }
    private val isSoundEnabled get() = themeData?.sound?.status == "enabled"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        chatRecyclerView = findViewById(R.id.chatRecyclerView)
        connectionHeader = findViewById(R.id.connectionHeader)
        messageInputField = findViewById(R.id.messageInputField)
        sendMessageIcon = findViewById(R.id.sendMessageIcon)
        announcementHelper = NCWChatAnnouncementHelper(this, findViewById(R.id.announcementView), HashSet()) { null }
        soundManager = NCWSoundManager(this)
        applyTheme()
        setUpVoice()
        showTermsAcceptedPill()
        setUpMessageList()
        sendMessageIcon.setOnClickListener {
            val text = messageInputField.text.toString().trim()
            if (text.isNotEmpty()) {
                messageInputField.text.clear()
                sendMessage(text)
            }
        }
        observeViewModel()
        setUpAttachmentsAndSettings()
        lifecycleScope.launch { chatViewModel.awsMessageFlow.collect(ChatMessageCollector(this@NCWChatActivity)) }
        lifecycleScope.launch { startChatSession(this@NCWChatActivity) }
        setUpAroundChat()
    }

    override fun onResume() {
        super.onResume()
        ReconnectAction(this)()
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceStatusManager?.stopApiCallTimer()
        soundManager.release()
        voiceManager?.stop()
        voiceManager?.release()
        stopService(Intent(this, NCWService::class.java))
        NCWAwsIotManager.disconnectAndCleanup()
        tearDownAroundChat()
    }

    private fun applyTheme() {
        findViewById<TextView>(R.id.headerTextView).text = themeData?.title
        NCWThemeHelper(this, window).applyTheme(
            themeData, findViewById(R.id.headerContainer), findViewById(R.id.ivMenu), findViewById(R.id.closeIcon),
            findViewById(R.id.headerTextView), findViewById(R.id.progressBar), findViewById(R.id.logoIcon),
            findViewById(R.id.footerContainer), findViewById(R.id.footerSwitcher), messageInputField, sendMessageIcon,
            findViewById(R.id.tvBrandName), findViewById(R.id.cardViewInputBox), findViewById(R.id.footerVoiceContainer),
            findViewById(R.id.tvVoiceStatus), findViewById(R.id.tvToday), findViewById(R.id.tvTodayCard), chatRecyclerView,
            findViewById(R.id.cardToday), findViewById(R.id.ivMenuOption), findViewById(R.id.ivMinimize),
            findViewById(R.id.headerContent)
        )
    }

    /** Terms just accepted at launch show as a pill at the top, so the chat starts fresh (startChatSession). */
    private fun showTermsAcceptedPill() {
        val term = NCWChatSdk.updatedTermsDataConfiguration.activeTerm?.takeIf { NCWChatSdk.isTermsPillPending } ?: return
        NCWChatSdk.isTermsPillPending = false
        messageList.add(NCWMessage(getString(R.string.ncw_terms_accepted, term.title), sender = NCWAppUtils.TERMS_ACCEPTED_PILL_SENDER))
    }

    private fun setUpMessageList() {
        messageAdapter = NCWChatAdapter(messageList, this)
        val refresh = RecyclerViewInconsistencyCallback { chatRecyclerView.post { messageAdapter.notifyDataSetChanged() } }
        chatRecyclerView.layoutManager = NCWSafeLinearLayoutManager(this).apply { inconsistencyCallback = refresh }
        (chatRecyclerView as NCWSafeRecyclerView).inconsistencyCallback = refresh
        chatRecyclerView.adapter = messageAdapter
        val onUserScroll = UserScrollListener(this)
        chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var dragged = false

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Left by the user away from the newest message, the list no longer follows new ones.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) dragged = true
                if (newState == RecyclerView.SCROLL_STATE_IDLE && dragged) {
                    dragged = false
                    onUserScroll(recyclerView.canScrollVertically(1))
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadOlderPage()
            }
        })
    }

    private fun loadOlderPage() {
        if (isLoadingMore || messageList.isEmpty()) return
        isLoadingMore = true
        loadOlderMessages(this)
    }

    private fun observeViewModel() {
        NCWAwsIotManager.getConnectionStatusLiveData().observe(this) { status ->
            connectionHeader.visibility = View.VISIBLE
            connectionHeader.setText(
                when (status) {
                    NCWConnectionStatus.CONNECTED.name -> R.string.ncw_connected
                    NCWConnectionStatus.CONNECTING.name -> R.string.ncw_connecting
                    else -> R.string.ncw_connection_lost
                }
            )
            if (status != NCWConnectionStatus.CONNECTED.name) return@observe
            if (isConnectionSetUp) {
                connectionHeader.postDelayed({ connectionHeader.visibility = View.GONE }, 2000)
            } else {
                isConnectionSetUp = true
                lifecycleScope.launch { setUpChatConnection() }
                if (NCWAppUtils.isTermsAcceptedPillAtTop(messageList)) sendTermsEvent()
            }
        }
        chatViewModel._getConversationId.observe(this) { state ->
            val id = ((state as? NCWState.Success<*>)?.data as? NCWGetConversationIdResponse)?.conversationID
                ?: return@observe
            NCWThemeUtils.setConversationID(this, id)
            conversationID = id
            chatViewModel.getAWSMQTTCredentials(botRefId, id)
        }
        chatViewModel._getAWSMQTTCredentials.observe(this) { state ->
            val credentials = (state as? NCWState.Success)?.data ?: return@observe
            NCWAwsIotManager.initialize(
                this, credentials.accessKey, credentials.secretKey, credentials.sessionToken, credentials.iotEndpoint
            )
            conversationID?.let { NCWAwsIotManager.connect(chatViewModel, it) }
        }
        chatViewModel._getChatHistory.observe(this) { state ->
            if (state is NCWState.Success) lifecycleScope.launch { renderHistory(state.data) } else removePagingLoader()
        }
        chatViewModel.localMessage.observe(this) { message ->
            renderedKeys.add(rowKey(message))
            messageList.add(message)
            messageAdapter.notifyItemInserted(messageList.lastIndex)
            if (isSoundEnabled) soundManager.playUserSound()
            announcementHelper.announceMessageSent(message.message, timestampMillis = message.timestamp)
            showTypingIndicator()
            isUserScrolled = false
            isFromThumbFeedBack = false
            scrollToLastOrTargetMessage(
                chatRecyclerView, messageList, UpdateMessageIdSelector, NCWThemeUtils.lastSentMessageId,
                isFromThumbFeedBack, isUserScrolled
            )
        }
        chatViewModel._sendMessage.observe(this) { state ->
            // No reply comes for a message the backend did not take.
            if (state is NCWState.Error) safelyRemoveLoader(emptyList())
        }
    }

    /** A user row is known by its message id, any other by its request and message ids. */
    private fun rowKey(message: NCWMessage) =
        if (message.sender == SENDER_USER) "user|${message.messageID}"
        else "${message.requestID}|${message.messageID ?: message.currentIndex}"

    /** The rows of one channel response: the user's turn, or each attachment that has something to show. */
    private fun toMessages(response: NCWGenericChannelResponse): List<NCWMessage> {
        val payload = response.requestPayload?.messagePayload
        if (response.ownerType == SENDER_USER) {
            val text = payload?.label ?: payload?.text
            if (payload == null || text.isNullOrBlank() || payload.label == PROACTIVE_GREETING) return emptyList()
            return listOf(
                NCWMessage(text, messageID = payload.messageId, timestamp = payload.timestamp ?: 0L, role = "REQUEST",
                    sender = SENDER_USER, requestID = response.requestId, messagePayload = payload)
            )
        }
        return response.attachments.orEmpty().mapIndexedNotNull { index, attachment ->
            NCWAttachmentMessageMapper.mapAttachmentToMessage(
                attachment, response.requestId.orEmpty(), attachment.type.orEmpty(), index,
                response.customPayload, payload, null
            )?.copy(sender = response.ownerType)
        }
    }

    internal fun renderTheNormalMessage(response: NCWGenericChannelResponse) {
        NCWAppUtils.ownerType = response.ownerType
        val chunk = response.customPayload
        val turnKey = "${response.requestId}|${response.requestPayload?.messagePayload?.messageId}"
        val expectedIndex = expectedChunkIndexes[turnKey]
        val isTurnOpen = chunk?.CHUNK_INDEX != null && !chunk.CHUNK_STATUS.equals("SUCCESS", ignoreCase = true) &&
            chunk.IS_CHUNK_AGGREGATED_RESPONSE != true
        if (isTurnOpen) {
            chunkDropReason(chunk.CHUNK_INDEX, expectedIndex ?: 0)?.let { reason ->
                NCWLogEngine.logDebugContext("DROP chunk ${chunk.CHUNK_INDEX} of $turnKey: $reason", tag = msgFlowTag)
                return
            }
            expectedChunkIndexes[turnKey] = chunk.CHUNK_INDEX + 1
        } else expectedChunkIndexes.remove(turnKey)
        // Each chunk carries the answer so far: one accepted while the turn streams in replaces its row's text.
        val uniqueMessages = toMessages(response).filter { renderedKeys.add(rowKey(it)) || expectedIndex != null }
        if (uniqueMessages.isEmpty()) {
            renderEventAndCustomFields(response, isShowCompositeVisible = true)
            return
        }
        if (isSoundEnabled) soundManager.playBotSound()
        setStreamingText(true)
        val previous = renderJob
        renderJob = lifecycleScope.launch {
            previous?.join()
            if (isLoaderActive) {
                val minTime = (themeData?.progressiveTypingIndicator?.minTime ?: 1500).toLong()
                MessageListLoaderRemover(minTime, System.currentTimeMillis() - indicatorShownAt, this@NCWChatActivity, uniqueMessages)(this)
            }
            OptimizedMessageListUpdater(uniqueMessages, this@NCWChatActivity, response, isTurnOpen)(this)
            enforceSingleReviewControl()
        }
    }

    private fun showTypingIndicator() {
        if (isLoaderActive) return
        isLoaderActive = true
        indicatorShownAt = System.currentTimeMillis()
        messageList.add(NCWMessage(sender = SENDER_INDICATOR))
        messageAdapter.notifyItemInserted(messageList.lastIndex)
        soundManager.playTypingIndicatorSound(themeData?.typingIndicatorSound, NCWAppUtils.ownerType == "AGENT")
    }

    /** Takes the typing indicator away before [newMessages] are shown. */
    @Suppress("UNUSED_PARAMETER")
    fun safelyRemoveLoader(newMessages: List<NCWMessage>) {
        isLoaderActive = false
        NCWTypingUtils.isLoaderRemoved = true
        soundManager.stopTypingIndicatorSound()
        val index = messageList.indexOfFirst { it.sender == SENDER_INDICATOR }
        if (index >= 0) {
            messageList.removeAt(index)
            messageAdapter.notifyItemRemoved(index)
        }
        scrollToLastOrTargetMessage(
            chatRecyclerView, messageList, LoaderMessageIdSelector, NCWThemeUtils.lastSentMessageId,
            isFromThumbFeedBack, isUserScrolled
        )
    }

    fun getChatHistory(mode: NCWHistoryRequestMode = NCWHistoryRequestMode.INITIAL) {
        val conversationId = conversationID ?: return
        isFromPagingAPicall = mode == NCWHistoryRequestMode.PAGING
        if (isFromPagingAPicall && messageList.firstOrNull()?.sender != SENDER_LOADER) {
            messageList.add(0, NCWMessage(sender = SENDER_LOADER))
            messageAdapter.notifyItemInserted(0)
        }
        val timestamp = historyTimestamp.takeIf { isFromPagingAPicall }
        val payload = NCWGetChatHistoryPayload(
            conversationId, NCWHistoryRequestBody(HISTORY_PAGE_SIZE, HISTORY_DAYS, timestamp), botRefId.orEmpty()
        )
        chatViewModel.launchIO { fetchChatHistory(payload, externalId.orEmpty(), mode, HISTORY_TRIES) }
    }

    private fun removePagingLoader() {
        isLoadingMore = false
        if (messageList.firstOrNull()?.sender == SENDER_LOADER) {
            messageList.removeAt(0)
            messageAdapter.notifyItemRemoved(0)
        }
    }

    /** A page goes above the rows shown; the first page also brings the list to its end. */
    private suspend fun renderHistory(result: NCWChatHistoryResult) {
        val responses = result.data.responses.orEmpty()
        val page = maskMessages(responses.flatMap { toMessages(it) }.filter { renderedKeys.add(rowKey(it)) })
        restoreHtmlFormStates(responses, page)
        removePagingLoader()
        messageList.addAll(0, page)
        messageAdapter.notifyItemRangeInserted(0, page.size)
        enforceSingleReviewControl()
        if (!isFromPagingAPicall) chatRecyclerView.scrollToPosition(messageList.lastIndex)
        page.firstOrNull()?.let { historyTimestamp = it.timestamp }
        isHistoryDataEnd = responses.size < HISTORY_PAGE_SIZE
        if (messageList.isNotEmpty()) isHistoryChatAvailable = true
        isFromPagingAPicall = false
        lifecycleScope.launch { handleEmptyHistoryResponse(result) }
    }

    internal fun handleRecyclerPaginationIfNotFull(response: NCWChatHistoryResult) {
        if (response.data.responses.isNullOrEmpty()) return
        chatRecyclerView.post { if (!chatRecyclerView.canScrollVertically(-1)) loadOlderPage() }
    }

    fun loadInitialMessages() {
        if (conversationID == null) {
            chatViewModel.launchIO { getConversationIdWithMain(NCWGetConversationPayload(botRefId), false) }
        } else {
            chatViewModel.getAWSMQTTCredentials(botRefId, conversationID)
        }
    }

    /** Asks for fresh credentials (they expire) when the connection is down. */
    fun checkAndReconnect() {
        if (!isConnectionSetUp || NCWAwsIotManager.getConnectionStatus() == NCWConnectionStatus.CONNECTED) return
        chatViewModel.getAWSMQTTCredentials(botRefId, conversationID)
    }

    private fun webhookPayload(id: String, text: String, label: String, timestamp: Long) = NCWWebhookPayload(
        botRefId, true, NCWWebhookRequestBody(conversationID, NCWMessagePayload(id, text, label, timestamp))
    )

    /**
     * Shows [message] (masked) at once, sends it (sensitive values encrypted; a picked option's
     * [payloadText] instead, when it has one) and tells the other tabs.
     */
    fun sendMessage(message: String, payloadText: String? = null) {
        val id = UUID.randomUUID().toString()
        NCWThemeUtils.lastSentMessageId = id
        lifecycleScope.launch {
            val processed = NCWMaskingUtil.processMessageForSecurity(message, false)
            val timestamp = System.currentTimeMillis()
            chatViewModel.sendMessage(processed.uiText, timestamp)
            val payload = withActiveHtmlForm(webhookPayload(id, payloadText ?: processed.payloadText, processed.uiText, timestamp))
            val shown = webhookPayload(id, processed.uiText, processed.uiText, timestamp)
            chatViewModel.launchIO { sendMessageApiRequest(payload, shown) }
            publishToTabs(shown.toNCWAWSIOTWebhookPayload(tabId))
        }
    }

    /** A message the user doesn't see that starts the bot's greeting. */
    fun sendProactiveMessage(message: String) {
        val payload = webhookPayload(UUID.randomUUID().toString(), message, PROACTIVE_GREETING, System.currentTimeMillis())
        chatViewModel.launchIO { sendMessageApiRequest(payload, payload) }
    }

    private fun publishToTabs(packet: Any) {
        conversationID?.let { NCWAwsIotManager.publishMessage(it, Gson().toJson(packet)) }
    }

    fun publishTempDisableToMqtt() = publishToTabs(createInputFieldTemporaryDisableIotPayload(tabId))

    /**
     * Takes the packets the tabs publish on the conversation's topic: this tab's own are dropped,
     * another tab's messages are shown as the user's, and its input events enable or disable input.
     */
    fun tryHandleCrossDeviceMessage(raw: String): Boolean {
        val packet = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return false
        if (!packet.has("tabId")) return false
        if (packet["tabId"].takeUnless { it.isJsonNull }?.asString == tabId) return true
        Gson().fromJson(raw, NCWAWSIOTWebhookPayload::class.java).message.orEmpty()
            .filter { it.sentByUser == true }
            .forEach { iot ->
                val row = NCWMessage(iot.value?.label ?: iot.value?.text, messageID = iot.id,
                    timestamp = iot.timestamp ?: System.currentTimeMillis(), role = "REQUEST", sender = SENDER_USER)
                if (!renderedKeys.add(rowKey(row))) return@forEach
                messageList.add(row)
                messageAdapter.notifyItemInserted(messageList.lastIndex)
                scrollToLastOrTargetMessage(
                    chatRecyclerView, messageList, CrossDeviceMessageIdSelector, null, isFromThumbFeedBack, isUserScrolled
                )
            }
        packet["payload"]?.takeIf { it.isJsonPrimitive }?.let { setUIState(!it.asBoolean) }
        return true
    }

    fun shouldAutoScroll() = !isUserScrolled && !isFromThumbFeedBack

    fun setUIState(enabled: Boolean) {
        applyFooterState(enabled)
    }

    fun setStreamingText(streaming: Boolean) {
        isStreamingText = streaming
    }

    /** A DISABLE_CHAT_INPUT or DISABLE_INPUT_FIELD custom field keeps the input off. */
    fun renderEventAndCustomFields(response: NCWGenericChannelResponse, isShowCompositeVisible: Boolean) {
        val disable = response.customFields.orEmpty().any {
            it.name.equals("DISABLE_CHAT_INPUT", ignoreCase = true) || it.name.equals("DISABLE_INPUT_FIELD", ignoreCase = true)
        }
        setUIState(isShowCompositeVisible && !disable)
        requestSecureFormIfAsked(response)
    }

    fun isActivityInForeground() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override fun handleHyperlinkClick(url: String) = launchUrl(url, NCWPublicEvent.URL_LAUNCHED_INLINE)

    /** Opens [url] and tells the host [event], or that it went to the dialer when [url] is a phone number. */
    private fun launchUrl(url: String, event: NCWPublicEvent) {
        val uri = Uri.parse(url)
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onSuccess {
            if (uri.scheme != "tel") reportChatEvent(event, NCWPublicEventKeys.URL.key to url)
            else reportChatEvent(NCWPublicEvent.REDIRECT_TO_DIALER, NCWPublicEventKeys.PHONE_NUMBER.key to uri.schemeSpecificPart)
        }
    }

    /** A card button with a link opens it; any other sends its payload under its title. */
    override fun carouselButtonAction(button: NCWCarouselButton?) {
        val url = button?.url
        if (!url.isNullOrBlank()) return launchUrl(url, NCWPublicEvent.URL_LAUNCHED_BUTTON)
        val title = button?.title ?: return
        sendMessage(title, button.payload ?: title)
    }

    /** Sends the option's payload under its title; the message at [position] offers its options no more. */
    override fun onQuickReply(option: NCWQuickReplyOption?, position: Int) {
        val title = option?.title ?: return
        messageList.getOrNull(position)?.let {
            messageList[position] = it.copy(quickReply = null)
            messageAdapter.notifyItemChanged(position)
        }
        sendMessage(title, option.payload ?: title)
    }

    override fun onSourceClicked(source: MultipleSourceDetail) {
        source.url?.let { handleHyperlinkClick(it) }
    }

    override fun onThumbUpClick(requestId: String, position: Int, attachmentIndex: Int) =
        sendFeedback(requestId, position, "POSITIVE")

    override fun onThumbDownClick(requestId: String, position: Int, attachmentIndex: Int) =
        sendFeedback(requestId, position, "NEGATIVE")

    /** The answer at [position] takes one feedback: it goes to the backend and the review control hides. */
    private fun sendFeedback(requestId: String, position: Int, feedback: String) {
        val message = messageList.getOrNull(position)?.takeIf { it.isReviewEnabled } ?: return
        isFromThumbFeedBack = true
        message.isReviewEnabled = false
        reportChatEvent(if (feedback == "POSITIVE") NCWPublicEvent.THUMBS_UP_CLICKED else NCWPublicEvent.THUMBS_DOWN_CLICKED)
        messageAdapter.notifyItemChanged(position)
        chatViewModel.hitFeedbackAPI(NCWFeedbackRequest(botRefId, conversationID, requestId, feedback))
    }

    private val reviewRules = NCWReviewFeedbackRules()

    private fun enforceSingleReviewControl() =
        reviewRules.enforceSingleReviewEnabledMessage(messageList).forEach { messageAdapter.notifyItemChanged(it) }

    // Declared for the pieces that call them; their jobs (delivered and read receipts for
    // history) are still to come.
    fun sendPendingHistoryDeliveredEvents() {}
    fun sendPendingHistoryReadEvents() {}

    // Around the chat: idle timeout and idle survey, back press and minimize, hide and resume,
    // in-chat alerts, the footer's state.
    var isEventSessionExpire = false
    private var idleTimeoutManager: NCWIdleTimeoutManager? = null
    private var idleSurvey: NCWSurveyRuleResponse? = null
    private var isIdleSurveyArmed = false
    private var alertMonitoringManager: NCWAlertMonitoringManager? = null
    private var isFooterStatusOverrideActive = false

    private fun setUpAroundChat() {
        NCWChatAnimationHandler.registerChatActivity(this)
        NCWChatAnimationHandler.onAwsReconnectOrDisconnect = ReconnectAction(this)
        NCWChatAnimationHandler.showLaunchAnimation(NCWChatAnimationHandler.animationConfig, this)
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
        findViewById<View>(R.id.ivMinimize).setOnClickListener { minimizeClicked() }
        findViewById<View>(R.id.closeIcon).setOnClickListener { backClicked() }
        idleTimeoutManager = NCWIdleTimeoutManager(themeData?.endChat?.idleTimeout ?: 0L, SessionTimeoutAction(this))
        chatViewModel._surveyRuleResponse.observe(this) { state ->
            idleSurvey = (state as? NCWState.Success)?.data?.takeIf { it.isEnabled == true }
            startIdleSurvey()
        }
        botRefId?.let { chatViewModel.launchIO { surveyRuleLaunch(it) } }
    }

    private fun tearDownAroundChat() {
        idleTimeoutManager?.cleanup()
        alertMonitoringManager?.stopAlertMonitoring()
        NCWChatAnimationHandler.unregisterChatActivity(this)
        NCWChatAnimationHandler.onAwsReconnectOrDisconnect = null
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        idleTimeoutManager?.updateLastActiveTime()
        if (isIdleSurveyArmed) startIdleSurvey()
    }

    /** Arms the idle survey: it shows once the user has been idle for the survey rule's time. */
    fun startIdleSurvey() {
        val survey = idleSurvey ?: return
        isIdleSurveyArmed = true
        idleTimeoutManager?.startTimer(survey.idleTime ?: 0.0) {
            isIdleSurveyArmed = false
            showIdleSurvey(survey)
        }
    }

    fun stopIdleSurvey() {
        isIdleSurveyArmed = false
        idleTimeoutManager?.stopTimer()
    }

    /** One input per survey field; Submit sends the answers by field name. */
    private fun showIdleSurvey(survey: NCWSurveyRuleResponse) {
        val fields = survey.fields.orEmpty()
        val inputs = fields.map { field -> EditText(this).apply { hint = field.label } }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            inputs.forEach { addView(it) }
        }
        AlertDialog.Builder(this).setTitle(survey.title).setView(form)
            .setPositiveButton(R.string.ncw_survey_submit) { _, _ ->
                val responses = fields.indices.associate { fields[it].name.orEmpty() to inputs[it].text.toString() }
                val request = SubmitSurveyRequest(botRefId, conversationID, responses)
                chatViewModel.launchIO { runSubmitSurveyRequest(request) }
                reportChatEvent(NCWPublicEvent.SURVEY_SUBMITTED)
            }
            .setNegativeButton(R.string.ncw_survey_skip) { _, _ -> reportChatEvent(NCWPublicEvent.SURVEY_SKIPPED) }
            .show()
    }

    private fun reportChatEvent(event: NCWPublicEvent, vararg data: Pair<String, Any>) = NCWEventReporter.reportEventToSDKConsumer(
        event.value, ConversationPairs.createConversationPair(this, NCWPublicEventKeys.CONVERSATION_ID.key), *data
    )

    /** Hides the chat, keeping its session, until the host resumes or launches it again. */
    fun minimizeClicked() = NCWChatSdk.hideChat(NCWDismissBehavior.HIDE)

    /** The end-chat popup: ending closes the conversation at the backend, cancel keeps it open. */
    fun backClicked() {
        val endChat = themeData?.endChat
        reportChatEvent(NCWPublicEvent.END_CHAT_POPUP_SHOWN)
        AlertDialog.Builder(this).setMessage(endChat?.endChatQuery ?: getString(R.string.ncw_end_chat_query))
            .setPositiveButton(endChat?.endChatButtonCTA ?: getString(R.string.ncw_end_chat)) { _, _ ->
                reportChatEvent(NCWPublicEvent.END_CHAT_CONFIRMED)
                lifecycleScope.launch { appDataStore.saveDismissMode(null) }
                NCWThemeUtils.setConversationID(this, null)
                hitEndChatAPI("CHAT_END")
            }
            .setNegativeButton(endChat?.endChatCancelButtonCTA ?: getString(R.string.ncw_cancel), null)
            .apply {
                if (endChat?.downloadTranscript == true || endChat?.isSendTranscriptEnabled == true) {
                    setNeutralButton(R.string.ncw_transcript) { _, _ -> showTranscriptOptions() }
                }
            }
            .show()
    }

    /** The transcript as the theme's end-chat settings offer it: its link, or by e-mail (the signed-in user's at first). */
    private fun showTranscriptOptions() {
        val endChat = themeData?.endChat ?: return
        val email = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(NCWThemeUtils.signInUserDetails?.email)
        }
        AlertDialog.Builder(this).setTitle(R.string.ncw_transcript).setNegativeButton(R.string.ncw_cancel, null).apply {
            if (endChat.isSendTranscriptEnabled) {
                setView(email)
                setPositiveButton(endChat.sendTranscriptCTA) { _, _ -> sendTranscript(email.text.toString().trim()) }
            }
            if (endChat.downloadTranscript) setNeutralButton(R.string.ncw_download_transcript) { _, _ -> downloadTranscript() }
        }.show()
    }

    /** The theme's high-priority alerts, shown over the chat at their start; "return later" closes the chat. */
    fun startAlertMonitoring() {
        alertMonitoringManager?.stopAlertMonitoring()
        alertMonitoringManager = NCWAlertMonitoringManager(this, conversationID, { finish() }, { trackEventInternal(it) })
            .also { it.startAlertMonitoring() }
    }

    /**
     * The input as asked, unless the footer config hides it, an agent owns the chat (always on) or
     * a reauthorization blocks it.
     */
    private fun applyFooterState(enabled: Boolean) {
        val requested = if (enabled) NCWFooterStateResolver.RequestedState.ENABLE else NCWFooterStateResolver.RequestedState.DISABLE
        val footerStatus = NCWFooterStatus.HIDDEN.takeIf { NCWChatSdk.getUpdatedFooterConfiguration().resolvedIsFooterHidden }
        val result = NCWFooterStateResolver.resolve(
            requested, footerStatus, isFooterStatusOverrideActive, NCWAppUtils.ownerType, "AGENT",
            isFromReAuth = false, startedDuringReauth = false, isTriggeredByAuth = NCWThemeUtils.triggeredByAuth
        )
        isFooterStatusOverrideActive = result.isFooterStatusOverrideActive
        val isEnabled = result.uiState == NCWFooterStateResolver.NCWFooterUiState.ENABLED
        val isHidden = result.uiState == NCWFooterStateResolver.NCWFooterUiState.HIDDEN
        findViewById<View>(R.id.footerSwitcher).visibility = if (isHidden) View.GONE else View.VISIBLE
        messageInputField.isEnabled = isEnabled
        sendMessageIcon.isEnabled = isEnabled
    }

    // Forms (the URL form sheet, inline HTML, LLM schema and custom forms, the secure form) and the
    // voice footer.

    /** Message ids of the URL form sheets open now, and the one opened last. */
    internal val openFormSheets = mutableSetOf<String>()
    var activeFormSheetMessageId: String? = null
    private var formUploadTarget: Pair<Component, NCWFormAdapter>? = null
    private val formFilePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val (component, formAdapter) = formUploadTarget ?: return@registerForActivityResult
        val file = uri?.let { NCWImageUtils.getFileFromUri(this, it) } ?: return@registerForActivityResult
        val picked = NCWMultiFileModel(file, file.name, contentResolver.getType(uri))
        if (FileValidationUtils.validateFormAttachment(listOf(picked), component, this, ::showLimitExceedPopup)) {
            uploadFormFile(component, FileUploadData(picked), formAdapter)
        }
    }

    override fun openFormSheet(message: NCWMessage) {
        val messageId = message.messageID ?: return
        if (!openFormSheets.add(messageId)) return
        activeFormSheetMessageId = messageId
        val form = NCWParsingUtils.parseFormUrl(message.message)
        val cleanUrl = NCWParsingUtils.buildWebViewUrl(message.message)
        NCWFormWebViewBottomSheet(cleanUrl, form.webviewTitle, form.webviewSubtitle,
            BottomSheetResultHandler(this, messageId, cleanUrl, message)).show(supportFragmentManager, messageId)
    }

    /** Shows a URL form's row as submitted or closed. */
    fun handleBottomSheetEvent(isSubmitted: Boolean, messageId: String) {
        val index = messageList.indexOfFirst { it.messageID == messageId }
        if (index < 0) return
        messageList[index].htmlState = if (isSubmitted) NCWChatAdapter.FORM_SUBMITTED else NCWChatAdapter.FORM_CLOSED
        messageAdapter.notifyItemChanged(index)
    }

    /** A message the user sends through a form: [eventPayload] for the bot, [label] to show; [messageIds] are the form rows it answers. */
    @Suppress("UNUSED_PARAMETER")
    fun createPayload(eventPayload: String, label: String, messageIds: List<String>): NCWWebhookPayload {
        val id = UUID.randomUUID().toString()
        NCWThemeUtils.lastSentMessageId = id
        reportChatEvent(NCWPublicEvent.FORM_SUBMITTED)
        return webhookPayload(id, eventPayload, label, System.currentTimeMillis())
    }

    fun sendMessageToBot(payload: NCWWebhookPayload) {
        chatViewModel.launchIO { sendMessageApiRequest(payload, payload) }
    }

    /** Tells the bot that the user closed the form page at [url] without sending it. */
    fun sendWebViewCloseEvent(url: String, requestId: String?) {
        val event = NCWEventData("WIDGET_EVENT", "WEBVIEW_CLOSE", mapOf("url" to url, "requestId" to requestId.orEmpty()))
        val body = NCWRequestBody(botId = botRefId, channelName = "OBLETOR_WEB_WIDGET", conversationId = conversationID,
            event = event, senderId = "OBLETOR", timestamp = System.currentTimeMillis(), type = "EVENT")
        chatViewModel.launchIO { customEventWebhookLaunch(NCWCustomEventRequest(botRefId.orEmpty(), body)) }
    }

    /** The values are shown as the user's message and sent with the form's SUBMITTED record; the other tabs are told. */
    override fun onSubmitLLMForm(payload: String, labels: String, attachment: NCWAttachmentList) {
        val body = createPayload(payload, labels, listOfNotNull(attachment.id))
        val withRecord = body.copy(requestBody = body.requestBody?.copy(attachmentList = listOf(attachment)))
        chatViewModel.sendMessage(labels, System.currentTimeMillis())
        sendMessageToBot(withRecord)
        publishToTabs(withRecord.toNCWAWSIOTSchemaFormPayload(tabId))
    }

    /**
     * What an inline HTML form's page posts: the label to show, the text for the bot (the label
     * when absent) and its state_update_attributes, which the form keeps and the webhook carries.
     */
    override fun onHtmlFormSubmit(message: NCWMessage, data: JsonObject) {
        fun field(name: String) = data.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        val state = data.get("state_update_attributes")?.takeIf { it.isJsonObject }
        val label = field("label").orEmpty()
        message.htmlState = NCWChatAdapter.FORM_SUBMITTED
        message.stateUpdateAttributes = NCWHtmlFormStateHelper.resolveStateMap(NCWHtmlFormStateHelper.buildStateUpdateMap(state))
        val payload = NCWHtmlFormStateHelper.attachFormPayloadToWebhook(
            createPayload(field("text") ?: label, label, listOfNotNull(message.messageID)),
            NCWHtmlFormStateHelper.extractStateUpdateAttributesJson(state), message.requestID
        )
        chatViewModel.sendMessage(label, System.currentTimeMillis())
        sendMessageToBot(payload)
        messageList.indexOf(message).takeIf { it >= 0 }?.let { messageAdapter.notifyItemChanged(it) }
    }

    /** A message typed while an HTML form waits marks that form submitted_manual and carries its state. */
    private fun withActiveHtmlForm(payload: NCWWebhookPayload): NCWWebhookPayload {
        val ref = NCWHtmlFormStateHelper.findActiveHtmlFormRef(messageList) ?: return payload
        val form = NCWHtmlFormStateHelper.resolveValidatedActiveForm(messageList, ref) ?: return payload
        NCWHtmlFormStateHelper.applySubmittedManualState(form)
        messageAdapter.notifyItemChanged(ref.index)
        return NCWHtmlFormStateHelper.attachFormPayloadToWebhook(payload, null, form.requestID)
    }

    /** In history, a form that a user turn of the page answered (its ncw_html_form_payload) shows submitted. */
    private fun restoreHtmlFormStates(responses: List<NCWGenericChannelResponse>, page: List<NCWMessage>) {
        val submitted = responses.flatMap { it.requestPayload?.additionalAttributes?.CUSTOM_ATTRIBUTES.orEmpty() }
            .filter { it.name == "ncw_html_form_payload" }
            .mapNotNull { NCWHtmlFormStateHelper.parseSubmittedHtmlFormState(it.value.orEmpty()) }.toMap()
        page.filter { it.htmlContent != null }.forEach {
            it.stateUpdateAttributes = submitted[it.requestID]
            it.htmlState = NCWHtmlFormStateHelper.resolveHistoryState(it.stateUpdateAttributes)
        }
    }

    override fun onSubmitForm(payload: String?, values: String?, attachments: ArrayList<NCWAttachmentList>) {
        val body = createPayload(payload.orEmpty(), values.orEmpty(), emptyList())
        chatViewModel.sendMessage(values.orEmpty(), System.currentTimeMillis())
        sendMessageToBot(body.copy(requestBody = body.requestBody?.copy(attachmentList = attachments)))
    }

    override fun onFormComponent(component: Component, formAdapter: NCWFormAdapter) {
        formUploadTarget = component to formAdapter
        formFilePicker.launch("*/*")
    }

    override fun onFormRetry(component: Component?, data: FileUploadData, formAdapter: NCWFormAdapter) {
        component?.let { uploadFormFile(it, data, formAdapter) }
    }

    /** Uploads a form's file through a presigned URL; the form shows the file, or the failure to retry. */
    private fun uploadFormFile(component: Component, data: FileUploadData, formAdapter: NCWFormAdapter) {
        val file = data.file.file ?: return
        lifecycleScope.launch {
            val uploaded = withContext(Dispatchers.IO) {
                chatViewModel.uploadThroughPreSignedUrl(NCWSignedUrlPayload(botRefId, conversationID, file.name, data.file.fileType), file)
            }
            val media = (uploaded as? NCWState.Success)?.data
            if (media == null) formAdapter.setUploadFailed(component, data)
            else formAdapter.setUploaded(component, NCWAttachmentList(type = media.type, title = media.title,
                fileURL = media.url, fileSize = media.fileSize, fileType = media.type))
        }
    }

    /** A response whose custom fields hold SECURE_FORM asks the backend for the secure form of its request. */
    private fun requestSecureFormIfAsked(response: NCWGenericChannelResponse) {
        if (response.customFields.orEmpty().none { it.name.equals("SECURE_FORM", ignoreCase = true) }) return
        val request = NCWSecureFromRequest(botRefId, conversationID, response.requestId)
        chatViewModel.launchIO { runSecureFormRequest(request) }
    }

    /** Bot replies are read aloud when the theme enables voice; the footer shows it while they play. */
    private fun setUpVoice() {
        voiceManager = NCWChatSdk.updatedVoiceConfiguration?.takeIf { it.enabled }?.let { NCWSpeechManager(this, it) }
        voiceManager?.onStartStream = { showVoiceStatus(true) }
        voiceManager?.onEndStream = { showVoiceStatus(false) }
        voiceManager?.onErrorStream = { showVoiceStatus(false) }
    }

    /** The speech callbacks come off the main thread. */
    private fun showVoiceStatus(speaking: Boolean) = runOnUiThread {
        findViewById<TextView>(R.id.tvVoiceStatus).setText(R.string.ncw_voice_speaking)
        findViewById<ViewSwitcher>(R.id.footerSwitcher).displayedChild = if (speaking) 1 else 0
    }

    // Attachments (camera, gallery, files), the settings sheet and the quick menu, the transcript,
    // and the events between the backend and the host (reauthorization, custom events).

    private var captureFile: File? = null
    private var restartedConversationId: String? = null

    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val file = captureFile
        if (result.resultCode == RESULT_OK && file != null) {
            uploadPicked(listOf(FileProvider.getUriForFile(this, fileProviderAuthority, file)), VideoLauncherLimitExceed(this), file)
        }
    }
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) uploadPicked(listOf(uri), VideoLauncherLimitExceed(this))
    }
    private val fileLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uploadPicked(uris, FileMultipleLauncherMessageHandler)
    }
    private val fileProviderAuthority get() = "$packageName.ncw.fileprovider"

    private fun setUpAttachmentsAndSettings() {
        NCWPermissionManager.registerLauncher(this, PermissionResultCallback)
        findViewById<View>(R.id.ivAttach).setOnClickListener {
            reportChatEvent(NCWPublicEvent.ATTACHMENT_CLICKED)
            val options = listOf(CameraVideoOptionAction(this), GalleryOptionAction(this), FileOptionAction(this))
            AlertDialog.Builder(this).setItems(R.array.ncw_attach_options) { _, which -> options[which]() }.show()
        }
        findViewById<View>(R.id.ivMenuOption).setOnClickListener {
            // A quick menu option is sent as the user's message.
            reportChatEvent(NCWPublicEvent.QUICK_MENU_OPENED)
            val options = themeData?.quickMenuOptions.orEmpty()
            val labels = options.map { it.label }.toTypedArray()
            AlertDialog.Builder(this).setItems(labels) { _, which -> sendMessage(options[which].text) }.show()
        }
        findViewById<View>(R.id.ivMenu).setOnClickListener {
            reportChatEvent(NCWPublicEvent.SETTINGS_OPENED)
            NCWBottomSheetManager(this, themeData, ::showRestartPopUp, ::restartChat, ::setUpLanguageOption,
                setIdleSurveyAgain = ::startIdleSurvey, stopIdleSurvey = ::stopIdleSurvey).showSurveyOptionsBottomSheet()
        }
        chatViewModel._getUploadedMediaUrl.observe(this) { state ->
            (state as? NCWState.Success)?.let { sendAttachmentMessage(it.data) }
        }
        chatViewModel._errorFile.observe(this) { failed ->
            showLimitExceedPopup(getString(R.string.ncw_upload_failed, failed?.fileName.orEmpty()))
        }
        chatViewModel._restartResponse.observe(this) { state ->
            if (state !is NCWState.Success) return@observe
            restartedConversationId = conversationID
            renderedKeys.clear()
            completedTurnKeys.clear()
            messageList.clear()
            messageAdapter.notifyDataSetChanged()
            chatViewModel.launchIO { getConversationIdWithMain(NCWGetConversationPayload(botRefId), true) }
        }
        chatViewModel._getConversationId.observe(this) {
            // After a restart the chat listens on the new conversation's topic instead of the old one.
            val old = restartedConversationId ?: return@observe
            restartedConversationId = null
            conversationID?.let { NCWAwsIotManager.switchTopic(old, it, chatViewModel) }
        }
        chatViewModel._getTranscriptUrl.observe(this) { state ->
            (state as? NCWState.Success)?.data?.url?.let { launchUrl(it, NCWPublicEvent.TRANSCRIPT_DOWNLOADED) }
        }
        chatViewModel._getLanguage.observe(this) { state ->
            // The picked language's end-chat texts replace the theme's, which the popup and transcript dialog read.
            val strings = (state as? NCWState.Success)?.data?.endChat ?: return@observe
            themeData?.endChat = themeData?.endChat?.copy(endChatGreeting = strings._endChatGreeting,
                endChatButtonCTA = strings.endChatButtonCTA, endChatQuery = strings.endChatQuery, sendTranscriptCTA = strings.sendTranscriptCTA)
        }
    }

    /** Takes a photo or a video (asking for the camera first) into a cache file the camera app writes. */
    fun showCameraVideoOption() {
        NCWPermissionManager.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), onGranted = {
            NCWShowMediaOptionDialog.showMediaOptionDialog(
                this,
                imageClick = { capture(MediaStore.ACTION_IMAGE_CAPTURE, "jpg") },
                videoClick = { capture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4") }
            )
        })
    }

    private fun capture(action: String, extension: String) {
        val file = File(File(cacheDir, "ncw_captures").apply { mkdirs() }, "capture_${UUID.randomUUID()}.$extension")
        captureFile = file
        captureLauncher.launch(
            Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, fileProviderAuthority, file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )
    }

    fun openGallery() = galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))

    fun openFile() = fileLauncher.launch("*/*")

    /**
     * Copies the picked files (kept encrypted, see NCWImageUtils), checks each against the theme's
     * types and size limit and uploads those that pass, in order. A camera file is dropped once copied.
     */
    private fun uploadPicked(uris: List<Uri>, onLimitExceeded: (String) -> Unit, captured: File? = null) {
        lifecycleScope.launch {
            val picked = withContext(Dispatchers.IO) {
                uris.map { NCWImageUtils.getFileFromUri(this@NCWChatActivity, it) to contentResolver.getType(it) }
                    .also { captured?.delete() }
            }
            val onTooLarge = VideoLauncherCallback(this@NCWChatActivity)
            val files = picked.filter { (file, _) ->
                FileValidationUtils.validateFile(file, themeData, this@NCWChatActivity, onTooLarge, onLimitExceeded)
            }.map { (file, type) -> NCWMultiFileModel(file, file?.name, type) }
            chatViewModel.launchIO { uploadFilesInOrder(files) }
        }
    }

    /** Shows the uploaded file as the user's message and sends it, with its attachment, to the bot and the other tabs. */
    private fun sendAttachmentMessage(upload: NCWGetMediaUploadUrl) {
        reportChatEvent(NCWPublicEvent.ATTACHMENT_UPLOADED)
        val type = when {
            upload.type?.startsWith("image/") == true -> MessageType.IMAGE
            upload.type?.startsWith("video/") == true -> MessageType.VIDEO
            else -> MessageType.FILE
        }
        val id = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        NCWThemeUtils.lastSentMessageId = id
        val attachment = NCWAttachmentList(
            type.typeName, upload.type, upload.title, largeImageUrl = upload.url.takeIf { type == MessageType.IMAGE },
            thumbnailUrl = upload.url.takeIf { type == MessageType.VIDEO }, fileURL = upload.url.takeIf { type == MessageType.FILE },
            fileSize = upload.fileSize, fileType = upload.type, attachmentId = id, timestamp = timestamp
        )
        val basePayload = webhookPayload(id, upload.title.orEmpty(), upload.title.orEmpty(), timestamp)
        val payload = basePayload.copy(requestBody = basePayload.requestBody?.copy(attachmentList = listOf(attachment)))
        chatViewModel.localMessage.value = NCWMessage(
            upload.title, type, id, timestamp, "REQUEST", SENDER_USER, title = upload.title,
            imagePayloadUrl = upload.url, messagePayload = payload.requestBody?.messagePayload
        )
        chatViewModel.launchIO { sendMessageApiRequest(payload, payload) }
        publishToTabs(
            when (type) {
                MessageType.IMAGE -> payload.toNCWAWSIOTImagePayload(tabId)
                MessageType.VIDEO -> payload.toNCWAWSIOTVideoPayload(tabId)
                else -> payload.toNCWAWSIOTFilePayload(tabId)
            }
        )
    }

    /** An event for the bot about this conversation, in the shape the end-chat event has. */
    private fun eventBody(eventType: String, subType: String, details: Map<String, Any>? = null) =
        NCWConversationEndService.buildEndChatRequestBody(NCWAdditionalAttributes(), conversationID).requestBody
            .copy(event = NCWEventData(eventType, subType, details))

    /** Tells the backend that the user accepted the terms for this conversation. */
    private fun sendTermsEvent() {
        val request = NCWRestartChatRequest(botRefId, eventBody("WIDGET_EVENT", "TERMS_AND_CONDITION_ACCEPTED"))
        chatViewModel.launchIO { hitTermsWebHookRequest(request) }
    }

    private fun showRestartPopUp(warning: NCWShowWarning) {
        reportChatEvent(NCWPublicEvent.RESTART_CHAT_POPUP_SHOWN)
        AlertDialog.Builder(this).setTitle(warning.title).setMessage(warning.description)
            .setPositiveButton(warning.confirmButtonText ?: getString(R.string.okay)) { _, _ -> restartChat() }
            .setNegativeButton(warning.cancelButtonText ?: getString(R.string.ncw_cancel), null)
            .show()
    }

    /** Ends the conversation at the backend; once it is ended, the chat starts over on a new one. */
    private fun restartChat() {
        reportChatEvent(NCWPublicEvent.RESTART_CHAT_CONFIRMED)
        val request = NCWRestartChatRequest(botRefId, eventBody("WIDGET_EVENT", "CHAT_RESTART"))
        chatViewModel.launchIO { hitRestartWebHook(request) }
    }

    /** The languages the theme offers; the one picked becomes the selected one and its strings are loaded. */
    private fun setUpLanguageOption() {
        val multilingual = themeData?.multilingual ?: return
        val languages = multilingual.languages.orEmpty().map { it.copy(isSelected = it.code == multilingual.selectedCode) }
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(RecyclerView(this).apply {
            setBackgroundColor(NCWColors.sheetBackgroundColor)
            layoutManager = LinearLayoutManager(this@NCWChatActivity)
            adapter = NCWLanguageAdapter(languages) { language ->
                sheet.dismiss()
                multilingual.selectedCode = language.code
                reportChatEvent(NCWPublicEvent.LANGUAGE_CHANGED)
                chatViewModel.launchIO { getLanguageStringsWithMain(botRefId.orEmpty(), language.code) }
            }
        })
        sheet.show()
    }

    /** Asks for the conversation's transcript link, which opens when it comes back. */
    private fun downloadTranscript() {
        val conversationId = conversationID ?: return
        chatViewModel.launchIO { getDownloadTranscriptUrlWithMain(botRefId.orEmpty(), conversationId) }
    }

    /** Has the conversation's transcript sent to [email]. */
    private fun sendTranscript(email: String) {
        val request = NCWEmailRequest(botRefId, conversationID, email)
        reportChatEvent(NCWPublicEvent.TRANSCRIPT_EMAIL_SENT, NCWPublicEventKeys.SENT_EMAIL.key to email)
        chatViewModel.launchIO { sendTranscriptWork(request) }
    }

    /** A backend event asking for reauthorization goes to the host, whose answer comes back through handleHostEvent. */
    fun triggerReauthorizationEventIfReq(eventObject: JsonObject?, conversationId: String?) {
        val eventType = eventObject?.get("eventType")?.takeIf { it.isJsonPrimitive }?.asString
        if (!eventType.equals(NCWPublicEvent.REAUTHORIZATION_REQUEST.value, ignoreCase = true)) return
        NCWEventReporter.reportEventToSDKConsumer(
            NCWPublicEvent.REAUTHORIZATION_REQUEST.value, NCWPublicEventKeys.CONVERSATION_ID.key to conversationId.toString()
        )
    }

    /** The host's event (NCWChatSdk.sendEvent) sent to the bot; a new JWT is used from now on. */
    internal fun handleHostEvent(type: ObletorEventType, data: Map<String, Any>) {
        val details = data - NCWChatSdk.EVENT_JWT_TOKEN
        when (type) {
            ObletorEventType.REAUTHORIZATION_SUCCESS, ObletorEventType.REAUTHORIZATION_FAILURE -> {
                if (type == ObletorEventType.REAUTHORIZATION_SUCCESS) {
                    NCWThemeUtils.setJwtToken(data[NCWChatSdk.EVENT_JWT_TOKEN] as String)
                    NCWThemeUtils.triggeredByAuth = true
                }
                reportChatEvent(NCWPublicEvent.REAUTHORIZATION_RESPONSE)
                val request = NCWReauthorizationEventRequest(botRefId.orEmpty(), eventBody("WIDGET_EVENT", type.name, details))
                chatViewModel.launchIO { hitReauthorizationEventWebHook(request) }
            }
            ObletorEventType.CUSTOM -> {
                val name = data[NCWChatSdk.EVENT_NAME] as String
                val request = NCWCustomEventRequest(botRefId.orEmpty(), eventBody("CUSTOM_EVENT", name, details))
                chatViewModel.launchIO { customEventWebhookLaunch(request) }
            }
            ObletorEventType.NONE -> Unit
        }
    }

    private companion object {
        const val PROACTIVE_GREETING = "PROACTIVE_GREETING"
        const val HISTORY_PAGE_SIZE = 20
        const val HISTORY_DAYS = 30
        const val HISTORY_TRIES = 3
    }
}

/**
 * Reason a chunk should be dropped, or `null` if it should be processed.
 * Triggers when [chunkIndex] is behind [expectedChunkIndex].
 */
internal fun chunkDropReason(chunkIndex: Int, expectedChunkIndex: Int): String? = when {
    // For example, chunk 0 while 3 is expected reads as stale state, and chunk 2 reads as lagging.
    chunkIndex < expectedChunkIndex ->
        if (chunkIndex == 0) "stale reassembler state" else "behind expectedChunkIndex"
    else -> null
}
