/*
 * The chat screen. It opens a session (startChatSession: the stored conversation's MQTT
 * credentials and history, or a fresh conversation), themes itself (NCWThemeHelper), connects to
 * the conversation's MQTT topic (NCWAwsIotManager, then setUpChatConnection) and shows the
 * connection state. Messages from the topic go through ChatMessageCollector to
 * renderTheNormalMessage, which drops rows already shown and streams the rest through
 * OptimizedMessageListUpdater after the typing indicator. A typed message is masked
 * (NCWMaskingUtil), shown at once, sent to the webhook and told to the other tabs over MQTT.
 * History pages in older messages as the list reaches its top. Also decides whether an incoming
 * chunk is dropped by comparing its index with the next expected one (chunkDropReason). Picked or
 * captured files are checked, uploaded and sent as attachment messages; the settings sheet restarts
 * the chat or switches its language; the transcript comes as a link or by e-mail; a backend's
 * reauthorization request goes to the host, and the host's events go to the bot.
 */
package com.obletor.chat.ui.view

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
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
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.chat_history.NCWGetChatHistoryPayload
import com.obletor.chat.model.chat_history.NCWHistoryRequestBody
import com.obletor.chat.model.custom_event.NCWCustomEventRequest
import com.obletor.chat.model.custom_event.NCWReauthorizationEventRequest
import com.obletor.chat.model.endchat.NCWEventData
import com.obletor.chat.model.media_payload.NCWMultiFileModel
import com.obletor.chat.model.messages.NCWAWSIOTWebhookPayload
import com.obletor.chat.model.messages.NCWAdditionalAttributes
import com.obletor.chat.model.messages.NCWAttachmentList
import com.obletor.chat.model.messages.NCWGenericChannelResponse
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.messages.NCWWebhookRequestBody
import com.obletor.chat.model.messages.createInputFieldTemporaryDisableIotPayload
import com.obletor.chat.model.messages.toNCWAWSIOTFilePayload
import com.obletor.chat.model.messages.toNCWAWSIOTImagePayload
import com.obletor.chat.model.messages.toNCWAWSIOTVideoPayload
import com.obletor.chat.model.messages.toNCWAWSIOTWebhookPayload
import com.obletor.chat.model.presigned_url.NCWGetMediaUploadUrl
import com.obletor.chat.model.theme.DefaultColors.NCWColors
import com.obletor.chat.model.theme.NCWShowWarning
import com.obletor.chat.model.transcript.NCWEmailRequest
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.NCWChatAdapter.Companion.SENDER_INDICATOR
import com.obletor.chat.ui.view.NCWChatAdapter.Companion.SENDER_LOADER
import com.obletor.chat.ui.view.NCWChatAdapter.Companion.SENDER_USER
import com.obletor.chat.ui.view.helper.NCWAttachmentMessageMapper
import com.obletor.chat.ui.view.helper.NCWBottomSheetManager
import com.obletor.chat.ui.view.helper.NCWChatAnnouncementHelper
import com.obletor.chat.ui.view.helper.NCWDeviceStatusManager
import com.obletor.chat.ui.view.helper.NCWThemeHelper
import com.obletor.chat.ui.viewmodel.NCWChatViewModel
import com.obletor.chat.ui.viewmodel.customEventWebhookLaunch
import com.obletor.chat.ui.viewmodel.fetchChatHistory
import com.obletor.chat.ui.viewmodel.getConversationIdWithMain
import com.obletor.chat.ui.viewmodel.getDownloadTranscriptUrlWithMain
import com.obletor.chat.ui.viewmodel.getLanguageStringsWithMain
import com.obletor.chat.ui.viewmodel.hitReauthorizationEventWebHook
import com.obletor.chat.ui.viewmodel.hitRestartWebHook
import com.obletor.chat.ui.viewmodel.sendMessageApiRequest
import com.obletor.chat.ui.viewmodel.sendTranscriptWork
import com.obletor.chat.ui.viewmodel.uploadFilesInOrder
import com.obletor.chat.utils.FileValidationUtils
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWImageUtils
import com.obletor.chat.utils.NCWShowMediaOptionDialog
import com.obletor.chat.utils.NCWSoundManager
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.NCWTypingUtils
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.NCWPublicEventKeys
import com.obletor.chat.utils.events.ObletorEventType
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
    }

    override fun onResume() {
        super.onResume()
        ReconnectAction(this)()
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceStatusManager?.stopApiCallTimer()
        soundManager.release()
        stopService(Intent(this, NCWService::class.java))
        NCWAwsIotManager.disconnectAndCleanup()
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
            if (state is NCWState.Success) renderHistory(state.data) else removePagingLoader()
        }
        chatViewModel.localMessage.observe(this) { message ->
            renderedKeys.add(rowKey(message))
            messageList.add(message)
            messageAdapter.notifyItemInserted(messageList.lastIndex)
            if (isSoundEnabled) soundManager.playUserSound()
            announcementHelper.announceMessageSent(message.message, timestampMillis = message.timestamp)
            showTypingIndicator()
            isUserScrolled = false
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
        val uniqueMessages = toMessages(response).filter { renderedKeys.add(rowKey(it)) }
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
            OptimizedMessageListUpdater(uniqueMessages, this@NCWChatActivity, response)(this)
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
    private fun renderHistory(result: NCWChatHistoryResult) {
        removePagingLoader()
        val responses = result.data.responses.orEmpty()
        val page = responses.flatMap { toMessages(it) }.filter { renderedKeys.add(rowKey(it)) }
        messageList.addAll(0, page)
        messageAdapter.notifyItemRangeInserted(0, page.size)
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

    /** Shows [message] (masked) at once, sends it (sensitive values encrypted) and tells the other tabs. */
    fun sendMessage(message: String) {
        val id = UUID.randomUUID().toString()
        NCWThemeUtils.lastSentMessageId = id
        lifecycleScope.launch {
            val processed = NCWMaskingUtil.processMessageForSecurity(message, false)
            val timestamp = System.currentTimeMillis()
            chatViewModel.sendMessage(processed.uiText, timestamp)
            val payload = webhookPayload(id, processed.payloadText, processed.uiText, timestamp)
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
        messageInputField.isEnabled = enabled
        sendMessageIcon.isEnabled = enabled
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
    }

    fun isActivityInForeground() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override fun handleHyperlinkClick(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // Declared for the pieces that call them; their jobs (delivered and read receipts for
    // history, scheduled alerts) are still to come.
    fun sendPendingHistoryDeliveredEvents() {}
    fun sendPendingHistoryReadEvents() {}
    fun startAlertMonitoring() {}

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
            val options = listOf(CameraVideoOptionAction(this), GalleryOptionAction(this), FileOptionAction(this))
            AlertDialog.Builder(this).setItems(R.array.ncw_attach_options) { _, which -> options[which]() }.show()
        }
        findViewById<View>(R.id.ivMenuOption).setOnClickListener {
            // A quick menu option is sent as the user's message.
            val options = themeData?.quickMenuOptions.orEmpty()
            val labels = options.map { it.label }.toTypedArray()
            AlertDialog.Builder(this).setItems(labels) { _, which -> sendMessage(options[which].text) }.show()
        }
        findViewById<View>(R.id.ivMenu).setOnClickListener {
            // The idle survey's stop and its start again belong here once the screen has them.
            NCWBottomSheetManager(this, themeData, ::showRestartPopUp, ::restartChat, ::setUpLanguageOption,
                setIdealSurveyAgain = {}, stopIdleSurvey = {}).showSurveyOptionsBottomSheet()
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
            (state as? NCWState.Success)?.data?.url?.let { handleHyperlinkClick(it) }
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
        val text = webhookPayload(id, upload.title.orEmpty(), upload.title.orEmpty(), timestamp)
        val payload = text.copy(requestBody = text.requestBody?.copy(attachmentList = listOf(attachment)))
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

    private fun showRestartPopUp(warning: NCWShowWarning) {
        AlertDialog.Builder(this).setTitle(warning.title).setMessage(warning.description)
            .setPositiveButton(warning.confirmButtonText ?: getString(R.string.okay)) { _, _ -> restartChat() }
            .setNegativeButton(warning.cancelButtonText ?: getString(R.string.ncw_cancel), null)
            .show()
    }

    /** Ends the conversation at the backend; once it is ended, the chat starts over on a new one. */
    private fun restartChat() {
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
                chatViewModel.launchIO { getLanguageStringsWithMain(botRefId.orEmpty(), language.code) }
            }
        })
        sheet.show()
    }

    /** Asks for the conversation's transcript link, which opens when it comes back. */
    fun downloadTranscript() {
        val conversationId = conversationID ?: return
        chatViewModel.launchIO { getDownloadTranscriptUrlWithMain(botRefId.orEmpty(), conversationId) }
    }

    /** Has the conversation's transcript sent to [email]. */
    fun sendTranscript(email: String) {
        val request = NCWEmailRequest(botRefId, conversationID, email)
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
