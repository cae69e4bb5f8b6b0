/*
 * Holds the resolved top bar colors and offers two merges with opposite precedence: a fallback
 * only fills gaps in this instance, while an override replaces its values.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWSheetTopBarConfig(
    val backgroundColor: String = "#E6E6E6",
    val tintColor: String = "#000000",
    val iconBackgroundColor: String = "#00000000"
) : NCWServerFallbackMergeable<NCWSheetTopBarConfig> {
    /**
     * Fields of this that presentOrNull rejects take the fallback's value, and a null fallback
     * returns this unchanged.
     */
    override fun mergeFallback(fallback: NCWSheetTopBarConfig?): NCWSheetTopBarConfig {
        if (fallback == null) return this
        return copy(
            backgroundColor = backgroundColor.presentOrNull() ?: fallback.backgroundColor,
            tintColor = tintColor.presentOrNull() ?: fallback.tintColor,
            iconBackgroundColor = iconBackgroundColor.presentOrNull() ?: fallback.iconBackgroundColor
        )
    }

    /**
     * Override values win here: an override with only tintColor set replaces the tint and keeps
     * this instance's background and icon background.
     */
    internal fun mergeWith(configOverride: NCWSheetTopBarConfigOverride?): NCWSheetTopBarConfig {
        if (configOverride == null) return this
        return copy(
            backgroundColor = configOverride.backgroundColor.presentOrNull() ?: backgroundColor,
            tintColor = configOverride.tintColor.presentOrNull() ?: tintColor,
            iconBackgroundColor = configOverride.iconBackgroundColor.presentOrNull() ?: iconBackgroundColor
        )
    }
}
