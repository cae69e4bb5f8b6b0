/*
 * The bot's theme and feature settings as the server sends them, read by Gson. Every field is
 * nullable or defaulted, so `{}` parses and every reader falls back on its own. The small sections
 * only this response carries are declared below it.
 */
package com.obletor.chat.model.theme

import com.obletor.chat.model.datadog.NCWObservabilityConfig
import com.obletor.chat.model.theme.light_theme.NCWVoiceConfig

data class NCWThemeResponse(
    val title: String? = null,
    var isProActiveGreetings: Boolean? = null,
    val isSensitiveDataMaskingEnabled: Boolean? = null,
    val multilingual: NCWMultilingual? = null,
    val sound: NCWSound? = null,
    val restartChat: NCWRestartChat? = null,
    val quickMenuOptions: List<NCWQuickMenuOption>? = null,
    var initialMenuConfiguration: NCWInitialMenuConfiguration? = null,
    val streamOnChatWidget: NCWStreamOnChatWidget? = null,
    val otherlocalized: NCWOtherLocalized? = null,
    val pushNotification: NCWPushNotification? = null,
    val accessibility: NCWAccessibility? = null,
    val observability: NCWObservabilityConfig? = null,
    val progressiveTypingIndicator: NCWProgressiveTypingIndicator? = null,
    val typingIndicatorSound: NCWTypingIndicatorSoundConfig? = null,
    val fileSharing: NCWFileSharing? = null,
    val voiceConfig: NCWVoiceConfig? = null,
    val termsConfig: NCWTermsConfig? = null,
    val alertsConfig: NCWAlertsConfig? = null,
    val mobileConfig: NCWMobileConfig? = null
) {
    // Their types are internal, so these stay out of the public constructor; Gson fills them all
    // the same.
    internal var endChat: NCWEndChat? = null
    internal var externalEventsConfig: NCWExternalEventsConfig? = null

    /** Conversation events reach the host only when the server turns them on. */
    val isConversationEventsEnabled: Boolean
        get() = externalEventsConfig?.conversationEvents?.isEnabled == true
}

data class NCWMultilingual(
    val enabled: Boolean? = null,
    var selectedCode: String? = null,
    val languages: List<NCWLanguage>? = null
)

/** Message sounds are on only when status is "enabled". */
data class NCWSound(val status: String? = null)

data class NCWRestartChat(
    val isEnabled: Boolean? = null,
    val showWarning: NCWShowWarning? = null
)

/** Words per streamed step of a bot text reply. */
data class NCWStreamOnChatWidget(val chunkSize: Int? = null)

data class NCWOtherLocalized(
    val sessionTimeout: String? = null,
    val yourSessionHasExpiredDueToInactivity: String? = null,
    val okay: String? = null
)

data class NCWAccessibility(val fontScalingEnabled: Boolean? = null)

/** Allowed attachment extensions and the size limit in megabytes. */
data class NCWFileSharing(
    val list: List<String>? = null,
    val fileSize: Double? = null
)
