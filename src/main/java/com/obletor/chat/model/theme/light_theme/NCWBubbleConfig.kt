/*
 * Holds bubble styling strings and merges them in two directions: mergeFallback keeps this
 * config's values and fills gaps from a fallback, while mergeWith lets host override values
 * replace them. Both return copies, and a null argument returns this same instance.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * Non-null fields with defaults.
 * Implements [NCWServerFallbackMergeable] to gain [NCWServerFallbackMergeable.mergeFallback].
 */
data class NCWBubbleConfig(
    val borderRadius: String = NCWBubbleDefaults.borderRadius,
    val timeStampColor: String = NCWBubbleDefaults.timeStampColor
) : NCWServerFallbackMergeable<NCWBubbleConfig> {

    override fun mergeFallback(fallback: NCWBubbleConfig?): NCWBubbleConfig {
        if (fallback == null) return this
        return copy(
            borderRadius = presentOrNull(borderRadius) ?: fallback.borderRadius,
            timeStampColor = presentOrNull(timeStampColor) ?: fallback.timeStampColor
        )
    }

    /** Internal — host overrides. Kept off the [NCWServerFallbackMergeable] interface. */
    internal fun mergeWith(hostOverride: NCWBubbleConfigOverride?): NCWBubbleConfig {
        if (hostOverride == null) return this
        // Here the override wins: with "15f" here and "8f" in the override, the result is "8f",
        // and a null override field keeps "15f".
        return copy(
            borderRadius = presentOrNull(hostOverride.borderRadius) ?: borderRadius,
            timeStampColor = presentOrNull(hostOverride.timeStampColor) ?: timeStampColor
        )
    }

    companion object {
        fun default(): NCWBubbleConfig = NCWBubbleConfig(
            borderRadius = NCWBubbleDefaults.borderRadius,
            timeStampColor = NCWBubbleDefaults.timeStampColor
        )
    }
}
