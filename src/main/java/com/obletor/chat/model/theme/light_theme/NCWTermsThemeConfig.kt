/*
 * Holds the colors and corner radii for a terms prompt's title, description, background and its
 * confirm and deny buttons, each defaulting to NCWTermsDefaults. Two merges layer these values.
 * mergeFallback keeps this instance's values and fills gaps from a fallback config, while
 * mergeWith lets an override's values replace this instance's. A color counts as a gap when
 * presentOrNull yields null for it, and a radius counts as a gap when it is null. The resolved
 * getters then turn any radius that is still null into its default, so callers always read a
 * non-null Float.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWTermsThemeConfig(
    val backgroundCornerRadius: Float? = NCWTermsDefaults.backgroundCornerRadius,
    val titleColor: String = NCWTermsDefaults.titleColor,
    val descriptionColor: String = NCWTermsDefaults.descriptionColor,
    val backgroundColor: String = NCWTermsDefaults.backgroundColor,
    val confirmButtonTextColor: String = NCWTermsDefaults.confirmButtonTextColor,
    val confirmButtonBackgroundColor: String = NCWTermsDefaults.confirmButtonBackgroundColor,
    val confirmButtonBorderColor: String = NCWTermsDefaults.confirmButtonBorderColor,
    val confirmButtonCornerRadius: Float? = NCWTermsDefaults.confirmButtonCornerRadius,
    val denyButtonTextColor: String = NCWTermsDefaults.denyButtonTextColor,
    val denyButtonBackgroundColor: String = NCWTermsDefaults.denyButtonBackgroundColor,
    val denyButtonBorderColor: String = NCWTermsDefaults.denyButtonBorderColor,
    val denyButtonCornerRadius: Float? = NCWTermsDefaults.denyButtonCornerRadius
) : NCWServerFallbackMergeable<NCWTermsThemeConfig> {

    /**
     * The radius fields are nullable, so an explicit null can be passed in or left by a merge.
     * This getter falls back to the default at read time instead, and the stored field keeps its
     * null.
     */
    val resolvedBackgroundCornerRadius: Float
        get() = backgroundCornerRadius ?: NCWTermsDefaults.backgroundCornerRadius

    val resolvedConfirmButtonCornerRadius: Float
        get() = confirmButtonCornerRadius ?: NCWTermsDefaults.confirmButtonCornerRadius

    val resolvedDenyButtonCornerRadius: Float
        get() = denyButtonCornerRadius ?: NCWTermsDefaults.denyButtonCornerRadius

    /**
     * This instance's values take priority here, and the fallback only fills gaps. For example, if
     * titleColor is "#111" and the fallback's is "#222", the result keeps "#111". If
     * confirmButtonCornerRadius is null and the fallback has 8f, the result gets 8f. If both radii
     * are null, the result stays null and resolvedConfirmButtonCornerRadius supplies the default.
     */
    override fun mergeFallback(fallback: NCWTermsThemeConfig?): NCWTermsThemeConfig {
        // With no fallback, the instance comes back unchanged rather than as a copy.
        val resolvedFallback = fallback ?: return this
        return copy(
            backgroundCornerRadius = backgroundCornerRadius ?: resolvedFallback.backgroundCornerRadius,
            titleColor = titleColor.presentOrNull() ?: resolvedFallback.titleColor,
            descriptionColor = descriptionColor.presentOrNull() ?: resolvedFallback.descriptionColor,
            backgroundColor = backgroundColor.presentOrNull() ?: resolvedFallback.backgroundColor,
            confirmButtonTextColor = confirmButtonTextColor.presentOrNull() ?: resolvedFallback.confirmButtonTextColor,
            confirmButtonBackgroundColor = confirmButtonBackgroundColor.presentOrNull() ?: resolvedFallback.confirmButtonBackgroundColor,
            confirmButtonBorderColor = confirmButtonBorderColor.presentOrNull() ?: resolvedFallback.confirmButtonBorderColor,
            confirmButtonCornerRadius = confirmButtonCornerRadius ?: resolvedFallback.confirmButtonCornerRadius,
            denyButtonTextColor = denyButtonTextColor.presentOrNull() ?: resolvedFallback.denyButtonTextColor,
            denyButtonBackgroundColor = denyButtonBackgroundColor.presentOrNull() ?: resolvedFallback.denyButtonBackgroundColor,
            denyButtonBorderColor = denyButtonBorderColor.presentOrNull() ?: resolvedFallback.denyButtonBorderColor,
            denyButtonCornerRadius = denyButtonCornerRadius ?: resolvedFallback.denyButtonCornerRadius
        )
    }

    /**
     * The priority here is the reverse of mergeFallback: any override value that is present wins,
     * and this instance's own value is kept only where the override's is null or not present. With
     * a null override, the instance comes back unchanged.
     */
    internal fun mergeWith(override: NCWTermsThemeConfigOverride?): NCWTermsThemeConfig {
        val resolvedOverride = override ?: return this
        return copy(
            backgroundCornerRadius = resolvedOverride.backgroundCornerRadius ?: backgroundCornerRadius,
            titleColor = resolvedOverride.titleColor.presentOrNull() ?: titleColor,
            descriptionColor = resolvedOverride.descriptionColor.presentOrNull() ?: descriptionColor,
            backgroundColor = resolvedOverride.backgroundColor.presentOrNull() ?: backgroundColor,
            confirmButtonTextColor = resolvedOverride.confirmButtonTextColor.presentOrNull() ?: confirmButtonTextColor,
            confirmButtonBackgroundColor = resolvedOverride.confirmButtonBackgroundColor.presentOrNull() ?: confirmButtonBackgroundColor,
            confirmButtonBorderColor = resolvedOverride.confirmButtonBorderColor.presentOrNull() ?: confirmButtonBorderColor,
            confirmButtonCornerRadius = resolvedOverride.confirmButtonCornerRadius ?: confirmButtonCornerRadius,
            denyButtonTextColor = resolvedOverride.denyButtonTextColor.presentOrNull() ?: denyButtonTextColor,
            denyButtonBackgroundColor = resolvedOverride.denyButtonBackgroundColor.presentOrNull() ?: denyButtonBackgroundColor,
            denyButtonBorderColor = resolvedOverride.denyButtonBorderColor.presentOrNull() ?: denyButtonBorderColor,
            denyButtonCornerRadius = resolvedOverride.denyButtonCornerRadius ?: denyButtonCornerRadius
        )
    }

    companion object {
        private const val TRANSPARENT_COLOR = "#00000000"

        /**
         * Each argument is the same NCWTermsDefaults value used as the constructor default, so the
         * result equals a config built with no arguments.
         */
        fun default(): NCWTermsThemeConfig = NCWTermsThemeConfig(
            backgroundCornerRadius = NCWTermsDefaults.backgroundCornerRadius,
            titleColor = NCWTermsDefaults.titleColor,
            descriptionColor = NCWTermsDefaults.descriptionColor,
            backgroundColor = NCWTermsDefaults.backgroundColor,
            confirmButtonTextColor = NCWTermsDefaults.confirmButtonTextColor,
            confirmButtonBackgroundColor = NCWTermsDefaults.confirmButtonBackgroundColor,
            confirmButtonBorderColor = NCWTermsDefaults.confirmButtonBorderColor,
            confirmButtonCornerRadius = NCWTermsDefaults.confirmButtonCornerRadius,
            denyButtonTextColor = NCWTermsDefaults.denyButtonTextColor,
            denyButtonBackgroundColor = NCWTermsDefaults.denyButtonBackgroundColor,
            denyButtonBorderColor = NCWTermsDefaults.denyButtonBorderColor,
            denyButtonCornerRadius = NCWTermsDefaults.denyButtonCornerRadius
        )
    }
}
