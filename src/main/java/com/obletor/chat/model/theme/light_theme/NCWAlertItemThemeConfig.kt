/*
 * Holds the colors and corner radii for one alert item and combines two sources of them with
 * opposite precedence. mergeFallback keeps this instance's values and takes the fallback's only
 * for gaps. mergeWith lets a non-null override's values replace this instance's and keeps the
 * current ones for gaps. A String field counts as a gap when presentOrNull returns null for it,
 * and a nullable radius counts as a gap when it is null. Both methods return copies and leave the
 * receiver unchanged, so a result can be merged again.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWAlertItemThemeConfig(

    val backgroundCornerRadius: Float? = NCWAlertsItemDefaults.backgroundCornerRadius,
    val titleColor: String = NCWAlertsItemDefaults.titleColor,
    val descriptionColor: String = NCWAlertsItemDefaults.descriptionColor,
    val backgroundColor: String = NCWAlertsItemDefaults.High.backgroundColor,
    val iconColor: String = NCWAlertsItemDefaults.High.iconColor,

    val confirmButtonTextColor: String = NCWAlertsItemDefaults.confirmButtonTextColor,
    val confirmButtonBackgroundColor: String =
        NCWAlertsItemDefaults.confirmButtonBackgroundColor,
    val confirmButtonBorderColor: String = NCWAlertsItemDefaults.confirmButtonBorderColor,
    val confirmButtonCornerRadius: Float? = NCWAlertsItemDefaults.confirmButtonCornerRadius,

    val cancelButtonTextColor: String = NCWAlertsItemDefaults.High.cancelButtonTextColor,
    val cancelButtonBackgroundColor: String = NCWAlertsItemDefaults.cancelButtonBackgroundColor,
    val cancelButtonBorderColor: String = NCWAlertsItemDefaults.High.cancelButtonBorderColor,
    val cancelButtonCornerRadius: Float? = NCWAlertsItemDefaults.cancelButtonCornerRadius,

    val footerTextColor: String = NCWAlertsItemDefaults.footerTextColor,

) : NCWServerFallbackMergeable<NCWAlertItemThemeConfig> {
    /**
     * A radius can still be null if null is passed in or if it survives a merge. These getters
     * turn null into the same value the constructor uses by default: 20f here and 16f for the two
     * button radii below.
     */
    val resolvedBackgroundCornerRadius: Float get() = backgroundCornerRadius ?: NCWAlertsItemDefaults.backgroundCornerRadius
    val resolvedConfirmButtonCornerRadius: Float get() = confirmButtonCornerRadius ?: NCWAlertsItemDefaults.confirmButtonCornerRadius
    val resolvedCancelButtonCornerRadius: Float get() = cancelButtonCornerRadius ?: NCWAlertsItemDefaults.cancelButtonCornerRadius

    override fun mergeFallback(
        fallback: NCWAlertItemThemeConfig?
    ): NCWAlertItemThemeConfig {
        // A null fallback returns this same instance, so any null radius stays null.
        if (fallback == null) return this

        // This instance wins field by field. The fallback's value is copied without its own
        // presentOrNull check, so it is taken even when it is also not present. Example: a null
        // backgroundCornerRadius with a fallback of 12f gives 12f. If both are null the result
        // stays null, and resolvedBackgroundCornerRadius reads it as 20f.
        return copy(
            backgroundCornerRadius = backgroundCornerRadius
                ?: fallback.backgroundCornerRadius,

            titleColor = titleColor.presentOrNull()
                ?: fallback.titleColor,

            descriptionColor = descriptionColor.presentOrNull()
                ?: fallback.descriptionColor,

            backgroundColor = backgroundColor.presentOrNull()
                ?: fallback.backgroundColor,

            iconColor = iconColor.presentOrNull()
                ?: fallback.iconColor,


            confirmButtonTextColor = confirmButtonTextColor.presentOrNull()
                ?: fallback.confirmButtonTextColor,

            confirmButtonBackgroundColor = confirmButtonBackgroundColor.presentOrNull()
                ?: fallback.confirmButtonBackgroundColor,

            confirmButtonBorderColor = confirmButtonBorderColor.presentOrNull()
                ?: fallback.confirmButtonBorderColor,

            confirmButtonCornerRadius = confirmButtonCornerRadius
                ?: fallback.confirmButtonCornerRadius,


            cancelButtonTextColor = cancelButtonTextColor.presentOrNull()
                ?: fallback.cancelButtonTextColor,

            cancelButtonBackgroundColor = cancelButtonBackgroundColor.presentOrNull()
                ?: fallback.cancelButtonBackgroundColor,

            cancelButtonBorderColor = cancelButtonBorderColor.presentOrNull()
                ?: fallback.cancelButtonBorderColor,

            cancelButtonCornerRadius = cancelButtonCornerRadius
                ?: fallback.cancelButtonCornerRadius,


            footerTextColor = footerTextColor.presentOrNull()
                ?: fallback.footerTextColor,
        )
    }

    /**
     * This works the reverse way from mergeFallback. The override's values take priority and this
     * instance supplies the rest. Because it is internal, only code in this module can apply an
     * override.
     */
    internal fun mergeWith(override: NCWAlertItemThemeConfigOverride?)
            : NCWAlertItemThemeConfig {

        // With no override, the current configuration is returned as the same instance.
        if (override == null) return this

        // For each field, the override's value is used when it is present, meaning a non-null
        // radius or a color for which presentOrNull is non-null. Otherwise the current value is
        // kept as it is. Example: an override titleColor of null keeps the current titleColor,
        // while an override confirmButtonCornerRadius of 8f replaces the default 16f.
        return copy(

            backgroundCornerRadius = override.backgroundCornerRadius
                ?: backgroundCornerRadius,

            titleColor = override.titleColor.presentOrNull()
                ?: titleColor,

            descriptionColor = override.descriptionColor.presentOrNull()
                ?: descriptionColor,

            backgroundColor = override.backgroundColor.presentOrNull()
                ?: backgroundColor,

            iconColor = override.iconColor.presentOrNull()
                ?: iconColor,


            confirmButtonTextColor = override.confirmButtonTextColor.presentOrNull()
                ?: confirmButtonTextColor,

            confirmButtonBackgroundColor = override.confirmButtonBackgroundColor.presentOrNull()
                ?: confirmButtonBackgroundColor,

            confirmButtonBorderColor = override.confirmButtonBorderColor.presentOrNull()
                ?: confirmButtonBorderColor,

            confirmButtonCornerRadius = override.confirmButtonCornerRadius
                ?: confirmButtonCornerRadius,


            cancelButtonTextColor = override.cancelButtonTextColor.presentOrNull()
                ?: cancelButtonTextColor,

            cancelButtonBackgroundColor = override.cancelButtonBackgroundColor.presentOrNull()
                ?: cancelButtonBackgroundColor,

            cancelButtonBorderColor = override.cancelButtonBorderColor.presentOrNull()
                ?: cancelButtonBorderColor,

            cancelButtonCornerRadius = override.cancelButtonCornerRadius
                ?: cancelButtonCornerRadius,


            footerTextColor = override.footerTextColor.presentOrNull()
                ?: footerTextColor,
        )
    }

}
