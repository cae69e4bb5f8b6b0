/*
 * Holds the user's background and text colors, which start from NCWUserDefaults. Server fallbacks
 * and host overrides are layered over them.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWUserConfig(
    val backgroundColor: String = NCWUserDefaults.backgroundColor,
    val textColor: String = NCWUserDefaults.textColor,
) : NCWServerFallbackMergeable<NCWUserConfig> {

    /**
     * Our own values win here. A server value fills in only where presentOrNull yields null for
     * ours. A null fallback returns this unchanged.
     */
    override fun mergeFallback(fallback: NCWUserConfig?): NCWUserConfig {
        val server = fallback ?: return this
        return copy(
            backgroundColor = backgroundColor.presentOrNull() ?: server.backgroundColor,
            textColor = textColor.presentOrNull() ?: server.textColor,
        )
    }

    /**
     * The priority is reversed from mergeFallback. A host value wins when presentOrNull yields
     * non-null; otherwise the current value stays.
     */
    internal fun mergeWith(hostOverride: NCWUserConfigOverride?): NCWUserConfig {
        val host = hostOverride ?: return this
        return copy(
            backgroundColor = host.backgroundColor.presentOrNull() ?: backgroundColor,
            textColor = host.textColor.presentOrNull() ?: textColor,
        )
    }

    companion object {
        fun default(): NCWUserConfig = NCWUserConfig(
            backgroundColor = NCWUserDefaults.backgroundColor,
            textColor = NCWUserDefaults.textColor,
        )
    }
}
