/*
 * The host's entry object. For now it holds only what the HTTP layer reads (NCWRetrofitClient,
 * NCWApiHeaderConfig): the bot reference, the backend's base URL, the dynamic-environment flag and
 * the headers sent with every request, and what the chat screen reads (the host's theme overrides,
 * the merged configurations). The rest of the SDK's entry points, and the initialisation that
 * fills these from the host's settings, are still to be added to this object.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.model.theme.NCWHostUIOverridesConfiguration
import com.obletor.chat.ui.view.NCWChatActivity
import com.obletor.chat.utils.NCWThemeUtils

object NCWChatSdk {

    var botRefId: String? = null

    /** Retrofit needs the trailing '/'. */
    var baseUrl: String = ""

    var isDynamicEnv: Boolean = false

    /** The SDK headers (NCWApiHeaderConfig.toMap() and the host's extras) once initialised; none before. */
    var finalHeaderMap: Map<String, String> = emptyMap()

    // Added for the chat screen (W6), in the forms the launch flow (W7) gives them.
    var hostUIOverridesConfiguration = NCWHostUIOverridesConfiguration()
    var hostUIOverridesConfigurationDark = NCWHostUIOverridesConfiguration()
    internal var customParameters: Map<String, String>? = null
    internal val updatedOtherConfiguration get() = NCWThemeUtils.configurations.other
    internal val updatedVoiceConfiguration get() = NCWThemeUtils.themeData?.voiceConfig
    internal fun getUpdatedFooterConfiguration() = NCWThemeUtils.configurations.footer
    internal fun getUpdatedChatWindowConfiguration() = NCWThemeUtils.configurations.chatWindow

    internal fun resetReauthFlags() {
        NCWThemeUtils.triggeredByAuth = false
    }

    /** Host events into the open chat (H8) are still to be joined here. */
    internal fun connectChatActivityForEvents(activity: NCWChatActivity) {}
}
