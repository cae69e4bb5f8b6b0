/*
 * Holds the bot message colours, its avatar image and the quick reply colours, read by Gson and
 * layered like the other configs: mergeFallback keeps this config's values and fills gaps from a
 * fallback, mergeWith lets a host override's present values win, and default() builds the base
 * from NCWBotDefaults.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWBotConfig(
    val backgroundColor: String = NCWBotDefaults.backgroundColor,
    val botImage: String? = null,
    val quickReplyBackgroundColor: String = NCWBotDefaults.quickReplyBackgroundColor,
    val quickReplyBorderColor: String = NCWBotDefaults.quickReplyBorderColor,
    val quickReplyTextColor: String = NCWBotDefaults.quickReplyTextColor,
    val textColor: String = NCWBotDefaults.textColor
) : NCWServerFallbackMergeable<NCWBotConfig> {

    override fun mergeFallback(fallback: NCWBotConfig?): NCWBotConfig {
        if (fallback == null) return this
        return copy(
            backgroundColor = backgroundColor.presentOrNull() ?: fallback.backgroundColor,
            botImage = botImage.presentOrNull() ?: fallback.botImage,
            quickReplyBackgroundColor = quickReplyBackgroundColor.presentOrNull() ?: fallback.quickReplyBackgroundColor,
            quickReplyBorderColor = quickReplyBorderColor.presentOrNull() ?: fallback.quickReplyBorderColor,
            quickReplyTextColor = quickReplyTextColor.presentOrNull() ?: fallback.quickReplyTextColor,
            textColor = textColor.presentOrNull() ?: fallback.textColor
        )
    }

    internal fun mergeWith(hostOverride: NCWBotConfigOverride?): NCWBotConfig {
        val host = hostOverride ?: return this
        return copy(
            backgroundColor = host.backgroundColor.presentOrNull() ?: backgroundColor,
            botImage = host.botImage.presentOrNull() ?: botImage,
            quickReplyBackgroundColor = host.quickReplyBackgroundColor.presentOrNull() ?: quickReplyBackgroundColor,
            quickReplyBorderColor = host.quickReplyBorderColor.presentOrNull() ?: quickReplyBorderColor,
            quickReplyTextColor = host.quickReplyTextColor.presentOrNull() ?: quickReplyTextColor,
            textColor = host.textColor.presentOrNull() ?: textColor
        )
    }

    companion object {
        fun default(): NCWBotConfig = NCWBotConfig()
    }
}
