/*
 * Declares one update method per themed UI area: header, footer, bot, user, bubble, chat window,
 * other, terms and alerts. Each method takes that area's override object, and every override type
 * is imported from the light_theme package. The nine areas match the dark host override
 * sub-configs that the theme manager checks when it decides whether dark rendering is possible.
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

interface NCWThemeScopedConfiguration {

    fun updateHeaderConfiguration(config: NCWHeaderConfigOverride)

    fun updateFooterConfiguration(config: NCWFooterConfigOverride)

    fun updateBotConfiguration(config: NCWBotConfigOverride)

    fun updateUserConfiguration(config: NCWUserConfigOverride)

    fun updateBubbleConfiguration(config: NCWBubbleConfigOverride)

    fun updateChatWindowConfiguration(config: NCWChatWindowConfigOverride)

    fun updateOtherConfiguration(config: NCWOtherConfigOverride)

    fun updateTermsConfiguration(config: NCWTermsThemeConfigOverride)

    /**
     * The method name uses the plural "Alerts", while its override type and the matching dark
     * sub-config field use the singular.
     */
    fun updateAlertsConfiguration(config: NCWAlertThemeConfigOverride)

}
