/*
 * The host app's entry object. initialize takes the host's settings (bot, backend URL, environment,
 * custom parameters, sign-in details, push token, log level, menu override, animation, event
 * callback), then in the background fetches and applies the server theme, warms the security
 * provider and clears the stored session when those settings changed since the last start. launch
 * waits for that, then opens the chat screen through the alert and terms gates, with or without a
 * JWT, or reopens a chat hidden with HIDE. It also holds the host's theme overrides, the merged
 * configurations the screens read, hides and resumes the chat, sends the host's events into the open
 * chat and ends the conversation for the host.
 */
package com.obletor.chat.ui.init

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.obletor.chat.data.network.NCWApiInterface
import com.obletor.chat.data.network.NCWRetrofitClient
import com.obletor.chat.model.animation.NCWAnimationConfig
import com.obletor.chat.model.theme.NCWAlertsConfig
import com.obletor.chat.model.theme.NCWApiHeaderConfig
import com.obletor.chat.model.theme.NCWHostUIOverridesConfiguration
import com.obletor.chat.model.theme.NCWInitialMenuConfiguration
import com.obletor.chat.model.theme.NCWTermsConfig
import com.obletor.chat.model.theme.NCWThemeManager
import com.obletor.chat.model.theme.NCWThemeMode
import com.obletor.chat.model.theme.NCWThemeScopedConfiguration
import com.obletor.chat.model.theme.NCWThemeScopedConfigurator
import com.obletor.chat.survey.NCWSignInUserDetails
import com.obletor.chat.ui.dialog.NCWAlertBottomSheet
import com.obletor.chat.ui.dialog.NCWTermsBottomSheet
import com.obletor.chat.ui.view.NCWChatActivity
import com.obletor.chat.utils.NCWEnvironment
import com.obletor.chat.utils.NCWErrorHandler
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWObletorConfigContext
import com.obletor.chat.utils.NCWReceiveEventHandler
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.analyticsManager.NCWEventTracker
import com.obletor.chat.utils.animation.NCWChatAnimationHandler
import com.obletor.chat.utils.animation.NCWDismissBehavior
import com.obletor.chat.utils.events.NCWEventError
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.ObletorEventType
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.ObletorSDKLogLevel
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback
import com.obletor.chat.utils.security.NCWSecurityManager
import com.obletor.chat.utils.security.NCWSecurityProcessor
import com.obletor.chat.utils.security.NCWSecurityProvider
import com.obletor.chat.utils.service.NCWConversationEndService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object NCWChatSdk {

    var botRefId: String? = null

    /** Retrofit needs the trailing '/'. */
    var baseUrl: String = ""

    var isDynamicEnv: Boolean = false

    /** The keys of sendEvent's data: the new JWT of a reauthorization success, a custom event's name. */
    const val EVENT_JWT_TOKEN = "jwtToken"
    const val EVENT_NAME = "eventName"

    internal var environment: NCWEnvironment? = null
    internal var customParameters: Map<String, String>? = null
    internal var initialMenuOverride: NCWInitialMenuConfiguration? = null

    /** The host's light and dark theme overrides, filled through the configurations below. */
    var hostUIOverridesConfiguration = NCWHostUIOverridesConfiguration()
    var hostUIOverridesConfigurationDark = NCWHostUIOverridesConfiguration()

    /** The host's overrides for the light and the dark theme; set them before initialize. */
    val lightThemeConfiguration: NCWThemeScopedConfiguration get() = NCWThemeScopedConfigurator(false)
    val darkThemeConfiguration: NCWThemeScopedConfiguration get() = NCWThemeScopedConfigurator(true)

    val finalHeaderMap: Map<String, String>
        get() = NCWApiHeaderConfig().toMap()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler by lazy(MainHandlerFactory)
    private var initJob: Job? = null
    private var isTermsAccepted = false
    /** Set with isTermsAccepted: the next chat screen shows the terms-accepted pill and takes it. */
    internal var isTermsPillPending = false
    private var isMediumPriorityAlertShown = false

    // The server theme merged with the host's overrides for the current mode (NCWThemeUtils).
    internal val updatedOtherConfiguration get() = NCWThemeUtils.configurations.other
    internal val updateHeaderConfiguration get() = NCWThemeUtils.configurations.header
    internal val updatedTermsThemeConfiguration get() = NCWThemeUtils.configurations.terms
    internal val updatedTermsDataConfiguration get() = NCWThemeUtils.themeData?.termsConfig ?: NCWTermsConfig()
    internal val updatedVoiceConfiguration get() = NCWThemeUtils.themeData?.voiceConfig
    internal fun getUpdatedFooterConfiguration() = NCWThemeUtils.configurations.footer
    internal fun getUpdatedChatWindowConfiguration() = NCWThemeUtils.configurations.chatWindow
    internal fun getUpdatedAlertsDataConfiguration() = NCWThemeUtils.themeData?.alertsConfig ?: NCWAlertsConfig()
    internal fun getUpdatedAlertThemeConfiguration() = NCWThemeUtils.configurations.alert

    /**
     * Takes the host's settings. The theme fetch, the security provider and the session reset run
     * in the background; launch waits for them. An unknown environment code throws.
     */
    fun initialize(
        context: Context,
        botRefId: String,
        baseUrl: String,
        environment: String? = null,
        customParameters: Map<String, String>? = null,
        signInUserDetails: NCWSignInUserDetails? = null,
        pushToken: String? = null,
        logLevel: ObletorSDKLogLevel = ObletorSDKLogLevel.ERROR,
        themeMode: NCWThemeMode? = null,
        initialMenuOverride: NCWInitialMenuConfiguration? = null,
        animationConfig: NCWAnimationConfig? = null,
        onEvent: ((String) -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        NCWContextProvider.init(appContext)
        NCWLogEngine.setLogLevel(logLevel)
        this.environment = environment?.let { NCWEnvironment.from(it) }
        this.botRefId = botRefId
        this.baseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        this.customParameters = customParameters
        this.initialMenuOverride = initialMenuOverride
        animationConfig?.let { NCWChatAnimationHandler.animationConfig = it }
        NCWThemeUtils.signInUserDetails = signInUserDetails
        NCWThemeUtils.setDeviceToken(pushToken)
        NCWEventReporter.setEventCallback(onEvent)
        initJob = scope.launch {
            val store = NCWAppDataStore(appContext)
            if (shouldResetContext(NCWObletorConfigContext(botRefId, this@NCWChatSdk.baseUrl, customParameters, signInUserDetails), store)) {
                resetSessionState(appContext)
                NCWThemeUtils.setConversationID(appContext, null)
                NCWThemeUtils.setExternalId(appContext, null)
            }
            loadTheme(botRefId)
            NCWThemeManager.applyConfiguredMode(themeMode)
            val provider = NCWSecurityProvider(NCWThemeUtils.themeData?.isSensitiveDataMaskingEnabled == true)
            NCWSecurityManager.securityProvider = provider
            NCWSecurityManager.securityProcessor = NCWSecurityProcessor(provider)
            initializeSecurityProvider(provider)
            NCWEventReporter.reportEventToSDKConsumer(NCWPublicEvent.CHAT_SDK_INITIALISED.value)
        }
    }

    /**
     * Opens the chat screen. A blank or null JWT launches anonymously; errors reach the callback
     * on the main thread.
     */
    fun launch(activity: FragmentActivity, jwtToken: String? = null, callback: NCWLaunchCallback? = null) {
        scope.launch {
            initJob?.join()
            if (botRefId.isNullOrBlank()) {
                postOnMain(LaunchErrorAction(callback, "NCWChatSdk.initialize must be called before launch."))
                return@launch
            }
            // A chat hidden with HIDE keeps its session: it opens again without the gates.
            val wasHidden = wasHiddenWithHideMode(activity)
            saveEmptyDismissMode(activity)
            if (wasHidden) postOnMain(ResumeChatStartChat(activity))
            else postOnMain { showLaunchGates(activity, jwtToken.orEmpty(), callback) }
        }
    }

    /**
     * Hides the open chat with the animation given at initialize. HIDE keeps the session, for
     * resumeChat or the next launch; DESTROY closes the chat screens and reloads the theme.
     */
    fun hideChat(dismissBehavior: NCWDismissBehavior = NCWDismissBehavior.HIDE) {
        NCWChatAnimationHandler.hideChatView(NCWChatAnimationHandler.animationConfig, dismissBehavior)
    }

    /** Brings back the chat hidden by hideChat, with the same animation. */
    fun resumeChat() {
        NCWChatAnimationHandler.resumeChat(NCWChatAnimationHandler.animationConfig)
    }

    /**
     * Sends the host's event into the open chat, which passes it to the bot; one sent before the
     * chat connects waits for it. REAUTHORIZATION_SUCCESS (the new JWT under [EVENT_JWT_TOKEN]) or
     * REAUTHORIZATION_FAILURE answers the chat's reauthorization_request event; CUSTOM sends an
     * event named under [EVENT_NAME]. Other entries of [data] go along as the event's details. Bad
     * input throws an exception (NCWEventError) saying what is wrong.
     */
    fun sendEvent(type: ObletorEventType, data: Map<String, Any> = emptyMap()) {
        when (type) {
            ObletorEventType.NONE -> throw NCWEventError.InvalidPayload("Unknown event type.")
            ObletorEventType.REAUTHORIZATION_SUCCESS ->
                if ((data[EVENT_JWT_TOKEN] as? String).isNullOrBlank()) throw NCWEventError.MissingJWT
            ObletorEventType.CUSTOM -> {
                val name = (data[EVENT_NAME] as? String)?.takeIf { it.isNotBlank() } ?: throw NCWEventError.MissingCustomEventName
                if (NCWPublicEvent.entries.any { it.value == name }) throw NCWEventError.ReservedCustomEventName(name)
            }
            ObletorEventType.REAUTHORIZATION_FAILURE -> Unit
        }
        NCWReceiveEventHandler.forwardEventToChatActivity(type, data)
    }

    /** Ends the stored conversation at the backend, and logs out when the theme asks for it. */
    fun endConversation(context: Context) {
        NCWConversationEndService.endActiveConversationIfNeeded(context)
    }

    /** An active high-priority alert blocks the launch; an active term must be accepted first. */
    private fun showLaunchGates(activity: FragmentActivity, jwtToken: String, callback: NCWLaunchCallback?) {
        val fragmentManager = activity.supportFragmentManager
        val highAlert = getUpdatedAlertsDataConfiguration().getActiveHighPriorityAlert()
        when {
            highAlert != null -> NCWAlertBottomSheet.newInstance(
                highAlert, getUpdatedAlertThemeConfiguration().highAlertConfig, true,
                HighPriorityAlertConfirmCallback, HighPriorityAlertCancelCallback, isCancelable = false
            ).show(fragmentManager, "NCWHighAlert")
            !isTermsAccepted && updatedTermsDataConfiguration.activeTerm != null ->
                NCWTermsBottomSheet.newInstance(TermsAcceptedAction(activity, jwtToken, callback), TermsRefusedAction)
                    .show(fragmentManager, "NCWTerms")
            !showMediumPriorityAlertIfActive(activity, jwtToken, callback) ->
                proceedBasedOnJwtToken(activity, jwtToken, callback)
        }
    }

    internal fun showMediumPriorityAlertIfActive(activity: FragmentActivity, jwtToken: String, callback: NCWLaunchCallback?): Boolean {
        if (isMediumPriorityAlertShown) return false
        val alert = getUpdatedAlertsDataConfiguration().getActiveMediumPriorityAlert() ?: return false
        isMediumPriorityAlertShown = true
        NCWAlertBottomSheet.newInstance(
            alert, getUpdatedAlertThemeConfiguration().mediumAlertConfig, false,
            MediumPriorityAlertAction(activity, jwtToken, callback), MediumPriorityAlertCancelCallback
        ).show(activity.supportFragmentManager, "NCWMediumAlert")
        return true
    }

    internal fun resetMediumPriorityAlertFlag() {
        isMediumPriorityAlertShown = false
    }

    internal fun setTermsAccepted(accepted: Boolean) {
        isTermsAccepted = accepted
        isTermsPillPending = accepted
    }

    internal fun proceedBasedOnJwtToken(activity: FragmentActivity, jwtToken: String, callback: NCWLaunchCallback?) {
        if (jwtToken.isNotBlank()) {
            scope.launch { validateAndLaunchJwt(activity, jwtToken, callback) }
        } else {
            proceedWithLaunch(activity, callback)
        }
    }

    internal fun proceedWithLaunch(context: Context, callback: NCWLaunchCallback?) {
        scope.launch { launchConversation(context, callback) }
    }

    internal fun handleValidationError(e: Exception, callback: NCWLaunchCallback?) {
        val errorInfo = NCWErrorHandler.mapExceptionToError(e)
        NCWLogEngine.logError(errorInfo.logMessage, tag = "NCWChatSdk")
        trackLaunchError("login", errorInfo.logMessage)
        postOnMain(ValidationErrorAction(callback, errorInfo))
    }

    internal fun trackLaunchError(api: String, message: String) {
        NCWEventTracker.trackEvent("LAUNCH_ERROR", JSONObject().put("api", api).put("message", message))
    }

    internal fun resetReauthFlags() {
        NCWThemeUtils.triggeredByAuth = false
    }

    internal fun startChatActivity(context: Context) {
        val intent = Intent(context, NCWChatActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The chat screen takes the host's events (sendEvent) on the main thread, those sent before it
     * connected first, until it is destroyed.
     */
    internal fun connectChatActivityForEvents(activity: NCWChatActivity) {
        NCWReceiveEventHandler.connectChatActivity { type, data -> postOnMain { activity.handleHostEvent(type, data) } }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) NCWReceiveEventHandler.disconnectChatActivity()
        })
    }

    internal fun postOnMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** Forgets the theme, so the next fetch starts clean. */
    internal fun setThemeData() {
        NCWThemeUtils.themeData = null
    }

    internal fun fetchAndStoreTheme(context: Context, botRefId: String) {
        NCWContextProvider.init(context)
        scope.launch { loadTheme(botRefId) }
    }

    private suspend fun loadTheme(botRefId: String) {
        try {
            val response = NCWRetrofitClient.getInstance().create(NCWApiInterface::class.java).getThemeConfig(botRefId)
            if (response.isSuccessful) NCWThemeUtils.themeData = response.body()
            else NCWLogEngine.logError("Theme fetch failed: ${response.code()}", tag = "NCWChatSdk")
        } catch (e: Exception) {
            NCWLogEngine.logError("Theme fetch failed: ${e.message}", tag = "NCWChatSdk")
        }
        NCWThemeUtils.refreshThemeConfiguration()
    }
}
