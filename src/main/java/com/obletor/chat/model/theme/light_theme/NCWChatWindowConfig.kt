/*
 * Holds the chat window background and merges it like the bubble config: mergeFallback keeps this
 * value unless presentOrNull rejects it, mergeWith prefers a present host override value, and a
 * null argument returns this instance.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * Non-null fields with defaults.
 * Implements [NCWServerFallbackMergeable] to gain [NCWServerFallbackMergeable.mergeFallback].
 */
data class NCWChatWindowConfig(
    val chatWindowBackgroundColor: String = NCWChatDefaults.chatWindowBackgroundColor
) : NCWServerFallbackMergeable<NCWChatWindowConfig> {

    override fun mergeFallback(fallback: NCWChatWindowConfig?): NCWChatWindowConfig {
        if (fallback == null) return this
        return copy(
            chatWindowBackgroundColor = presentOrNull(chatWindowBackgroundColor) ?: fallback.chatWindowBackgroundColor
        )
    }

    internal fun mergeWith(hostOverride: NCWChatWindowConfigOverride?): NCWChatWindowConfig {
        if (hostOverride == null) return this
        return copy(
            chatWindowBackgroundColor = presentOrNull(hostOverride.chatWindowBackgroundColor) ?: chatWindowBackgroundColor
        )
    }

    companion object {
        /**
         * Default values are read when the object is built, so a config keeps the theme color of
         * that moment even if the theme later switches.
         */
        fun default(): NCWChatWindowConfig = NCWChatWindowConfig(
            chatWindowBackgroundColor = NCWChatDefaults.chatWindowBackgroundColor
        )
    }
}
