/*
 * Groups optional override settings for nine UI areas (header, footer, bot, user, bubble, chat
 * window, other, terms and alert) into one holder.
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

/**
 * Every field is a nullable var that defaults to null, so a caller can build an instance with only
 * the areas it sets and assign the others later. As a data class, its equality and copy cover all
 * nine fields.
 */
data class NCWHostUIOverridesConfiguration(
    var headerConfig: NCWHeaderConfigOverride? = null,
    var footerConfig: NCWFooterConfigOverride? = null,
    var botConfig: NCWBotConfigOverride? = null,
    var userConfig: NCWUserConfigOverride? = null,
    var bubbleConfig: NCWBubbleConfigOverride? = null,
    var chatWindowConfig: NCWChatWindowConfigOverride? = null,
    var otherConfig: NCWOtherConfigOverride? = null,
    var termsConfig: NCWTermsThemeConfigOverride? = null,
    var alertConfig: NCWAlertThemeConfigOverride? = null
)
