/*
 * Holds the header's appearance settings, read by Gson, and layers them from three sources.
 * Through mergeWith, a host override takes precedence over this config, and through mergeFallback,
 * this config takes precedence over a fallback. default() builds the base from NCWHeaderDefaults.
 * The nullable flags and the gradient direction can still be null after merging, so readers use
 * the resolved getters, which fill any null from NCWHeaderDefaults.
 */
package com.obletor.chat.model.theme.light_theme

import com.google.gson.annotations.SerializedName
import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * The alternate names let Gson also accept the misspelled keys for the two flags below. If both
 * spellings appear in one object, the value processed last is used.
 */
data class NCWHeaderConfig(
    val backgroundColor: String = NCWHeaderDefaults.backgroundColor,
    val gradientColors: List<String>? = NCWHeaderDefaults.gradientColors,
    val gradientDirection: Int? = NCWHeaderDefaults.gradientDirection,
    val iconBackgroundColor: String = NCWHeaderDefaults.iconBackgroundColor,
    @SerializedName(
        value = "isBackPressPopupEnabled",
        alternate = ["isBackPressPopupEnabed"]
    )
    val isBackPressPopupEnabled: Boolean? = NCWHeaderDefaults.isBackPressPopupEnabled,
    @SerializedName(
        value = "isGradientApplied",
        alternate = ["isGradientAppied"]
    )
    val isGradientApplied: Boolean? = NCWHeaderDefaults.isGradientApplied,
    val logoImage: String? = null,
    val tintColor: String = NCWHeaderDefaults.tintColor,
    val enableCrossMinimizeButtons: Boolean? = NCWHeaderDefaults.enableCrossMinimizeButtons
) : NCWServerFallbackMergeable<NCWHeaderConfig> {

    /**
     * Each field keeps this config's value unless that value is null or rejected by presentOrNull,
     * in which case the fallback's value is taken. A null fallback returns this unchanged.
     * Example: gradientDirection null here and 2 in the fallback gives 2.
     */
    override fun mergeFallback(fallback: NCWHeaderConfig?): NCWHeaderConfig {
        if (fallback == null) return this

        return copy(
            backgroundColor = backgroundColor.presentOrNull() ?: fallback.backgroundColor,
            gradientColors = gradientColors.presentOrNull() ?: fallback.gradientColors,
            gradientDirection = gradientDirection ?: fallback.gradientDirection,
            iconBackgroundColor = iconBackgroundColor.presentOrNull() ?: fallback.iconBackgroundColor,
            isBackPressPopupEnabled = isBackPressPopupEnabled ?: fallback.isBackPressPopupEnabled,
            isGradientApplied = isGradientApplied ?: fallback.isGradientApplied,
            logoImage = logoImage.presentOrNull() ?: fallback.logoImage,
            tintColor = tintColor.presentOrNull() ?: fallback.tintColor,
            enableCrossMinimizeButtons = enableCrossMinimizeButtons ?: fallback.enableCrossMinimizeButtons
        )
    }

    /**
     * This mirrors mergeFallback with the roles reversed: the host override's fields win. This
     * config only fills the fields the override leaves null or that presentOrNull rejects.
     */
    internal fun mergeWith(hostOverride: NCWHeaderConfigOverride?): NCWHeaderConfig {
        if (hostOverride == null) return this

        return copy(
            backgroundColor = hostOverride.backgroundColor.presentOrNull() ?: this.backgroundColor,
            gradientColors = hostOverride.gradientColors.presentOrNull() ?: this.gradientColors,
            gradientDirection = hostOverride.gradientDirection ?: this.gradientDirection,
            iconBackgroundColor = hostOverride.iconBackgroundColor.presentOrNull() ?: this.iconBackgroundColor,
            isBackPressPopupEnabled = hostOverride.isBackPressPopupEnabled ?: this.isBackPressPopupEnabled,
            isGradientApplied = hostOverride.isGradientApplied ?: this.isGradientApplied,
            logoImage = hostOverride.logoImage.presentOrNull() ?: this.logoImage,
            tintColor = hostOverride.tintColor.presentOrNull() ?: this.tintColor,
            enableCrossMinimizeButtons = hostOverride.enableCrossMinimizeButtons ?: this.enableCrossMinimizeButtons
        )
    }

    /**
     * Non-null value for rendering: a null left by the constructor or by both merges falls back to
     * the header default.
     */
    val resolvedGradientDirection: Int
        get() = gradientDirection ?: NCWHeaderDefaults.gradientDirection

    val resolvedIsBackPressPopupEnabled: Boolean
        get() = isBackPressPopupEnabled ?: NCWHeaderDefaults.isBackPressPopupEnabled

    val resolvedIsGradientApplied: Boolean
        get() = isGradientApplied ?: NCWHeaderDefaults.isGradientApplied

    val resolvedEnableCrossMinimizeButtons: Boolean
        get() = enableCrossMinimizeButtons ?: NCWHeaderDefaults.enableCrossMinimizeButtons

    companion object {
        /**
         * Uses the same values as the no-argument constructor, spelled out so the defaults and the
         * absent logo are explicit.
         */
        fun default(): NCWHeaderConfig {
            return NCWHeaderConfig(
                backgroundColor = NCWHeaderDefaults.backgroundColor,
                gradientColors = NCWHeaderDefaults.gradientColors,
                gradientDirection = NCWHeaderDefaults.gradientDirection,
                iconBackgroundColor = NCWHeaderDefaults.iconBackgroundColor,
                isBackPressPopupEnabled = NCWHeaderDefaults.isBackPressPopupEnabled,
                isGradientApplied = NCWHeaderDefaults.isGradientApplied,
                logoImage = null,
                tintColor = NCWHeaderDefaults.tintColor,
                enableCrossMinimizeButtons = NCWHeaderDefaults.enableCrossMinimizeButtons
            )
        }
    }
}
