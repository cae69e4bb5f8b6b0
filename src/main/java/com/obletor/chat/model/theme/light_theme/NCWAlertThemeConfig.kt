/*
 * Combines high- and medium-severity alert theme settings from three sources: its own values, a
 * server fallback through mergeFallback, and an optional override through mergeWith. Each merge
 * passes the per-field decisions to the item configs and returns a new instance through copy. A
 * null input returns the receiver itself.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable

data class NCWAlertThemeConfig(
    val highAlertConfig: NCWAlertItemThemeConfig = NCWAlertItemThemeConfig(),
    val mediumAlertConfig: NCWAlertItemThemeConfig =
        NCWAlertItemThemeConfig(
            backgroundColor = NCWAlertsItemDefaults.Medium.backgroundColor,
            iconColor = NCWAlertsItemDefaults.Medium.iconColor,
            cancelButtonBorderColor = NCWAlertsItemDefaults.Medium.cancelButtonBorderColor,
            cancelButtonTextColor = NCWAlertsItemDefaults.Medium.cancelButtonTextColor,
        )
) : NCWServerFallbackMergeable<NCWAlertThemeConfig> {
    override fun mergeFallback(fallback: NCWAlertThemeConfig?): NCWAlertThemeConfig {
        if (fallback == null) return this
        return copy(
            highAlertConfig = highAlertConfig.mergeFallback(fallback.highAlertConfig),
            mediumAlertConfig = mediumAlertConfig.mergeFallback(fallback.mediumAlertConfig)
        )
    }

    internal fun mergeWith(override: NCWAlertThemeConfigOverride?): NCWAlertThemeConfig {
        if (override == null) return this
        return copy(
            highAlertConfig = highAlertConfig.mergeWith(override.highAlertConfig),
            mediumAlertConfig = mediumAlertConfig.mergeWith(override.mediumAlertConfig)
        )
    }

    companion object {
        fun default(): NCWAlertThemeConfig = NCWAlertThemeConfig()
    }
}
