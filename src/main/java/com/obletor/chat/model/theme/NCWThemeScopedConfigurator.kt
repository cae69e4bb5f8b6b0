/*
 * Applies per-section theme overrides to one of two SDK-wide override holders on NCWChatSdk,
 * chosen by the dark flag. Every update method follows the same pattern. It fetches the chosen
 * holder. If that section already has an override, it stores the result of merging the new one
 * into it; otherwise it stores the new override directly. The holders live on NCWChatSdk rather
 * than in this instance, so edits outlive any one configurator and build up over repeated calls
 * for the same section.
 */
package com.obletor.chat.model.theme

import com.obletor.chat.model.theme.light_theme.NCWAlertThemeConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWBotConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWBubbleConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWChatWindowConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWFooterConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWHeaderConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWOtherConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWTermsThemeConfigOverride
import com.obletor.chat.model.theme.light_theme.NCWUserConfigOverride
import com.obletor.chat.ui.init.NCWChatSdk

/**
 * isDark is fixed at construction, so one instance only ever edits the light holder or only the
 * dark one.
 */
internal class NCWThemeScopedConfigurator(
    private val isDark: Boolean
) : NCWThemeScopedConfiguration {

    /**
     * This is evaluated on every call rather than cached, so each update uses whichever holder
     * object NCWChatSdk exposes at that moment.
     */
    private fun getConfiguration(): NCWHostUIOverridesConfiguration {
        return if (isDark) {
            NCWChatSdk.hostUIOverridesConfigurationDark
        } else NCWChatSdk.hostUIOverridesConfiguration
    }

    override fun updateHeaderConfiguration(config: NCWHeaderConfigOverride) {
        val configuration = getConfiguration()
        // The existing override is the receiver of merge and the incoming one is its argument.
        // When no header override exists yet, the elvis stores config itself, so the first call
        // for a section skips merging.
        configuration.headerConfig =
            configuration
                .headerConfig
                ?.merge(config) ?: config
    }

    override fun updateFooterConfiguration(config: NCWFooterConfigOverride) {
        val configuration = getConfiguration()
        configuration.footerConfig =
            configuration
                .footerConfig
                ?.merge(config) ?: config
    }

    override fun updateBotConfiguration(config: NCWBotConfigOverride) {
        val configuration = getConfiguration()
        configuration.botConfig =
            configuration
                .botConfig
                ?.merge(config) ?: config
    }

    override fun updateUserConfiguration(config: NCWUserConfigOverride) {
        val configuration = getConfiguration()
        configuration.userConfig =
            configuration
                .userConfig
                ?.merge(config) ?: config
    }

    override fun updateBubbleConfiguration(config: NCWBubbleConfigOverride) {
        val configuration = getConfiguration()
        configuration.bubbleConfig =
            configuration
                .bubbleConfig
                ?.merge(config) ?: config
    }

    override fun updateChatWindowConfiguration(config: NCWChatWindowConfigOverride) {
        val configuration = getConfiguration()
        configuration.chatWindowConfig =
            configuration
                .chatWindowConfig
                ?.merge(config) ?: config
    }

    override fun updateOtherConfiguration(config: NCWOtherConfigOverride) {
        val configuration = getConfiguration()
        configuration.otherConfig =
            configuration
                .otherConfig
                ?.merge(config) ?: config
    }

    override fun updateTermsConfiguration(config: NCWTermsThemeConfigOverride) {
        val configuration = getConfiguration()
        configuration.termsConfig =
            configuration
                .termsConfig
                ?.merge(config) ?: config
    }

    override fun updateAlertsConfiguration(config: NCWAlertThemeConfigOverride) {
        val configuration = getConfiguration()
        configuration.alertConfig =
            configuration
                .alertConfig
                ?.merge(config) ?: config
    }
}
