/*
 * Holds optional style values for an alert item and merges two such sets field by field into a new
 * one, with the argument's values taking precedence. Every field defaults to null, so an instance
 * may set only the values it overrides. Merges can be chained, and each call yields a fresh object
 * without changing either input.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

// -------------------------------------------------------------------------------------------------
// Alert
// -------------------------------------------------------------------------------------------------

data class NCWAlertItemThemeConfigOverride(
    val backgroundCornerRadius: Float? = null,
    val titleColor: String? = null,
    val descriptionColor: String? = null,
    val backgroundColor: String? = null,
    val iconColor: String? = null,
    val confirmButtonTextColor: String? = null,
    val confirmButtonBackgroundColor: String? = null,
    val confirmButtonBorderColor: String? = null,
    val confirmButtonCornerRadius: Float? = null,
    val cancelButtonTextColor: String? = null,
    val cancelButtonBackgroundColor: String? = null,
    val cancelButtonBorderColor: String? = null,
    val cancelButtonCornerRadius: Float? = null,
    val footerTextColor: String? = null,
) : NCWOverrideFieldMergeable<NCWAlertItemThemeConfigOverride> {

    /**
     * The receiver acts as the base and `other` as the override layer, so calling
     * `base.merge(override)` lets `override` win wherever it supplies a value.
     */
    override fun merge(other: NCWAlertItemThemeConfigOverride): NCWAlertItemThemeConfigOverride {
        // Float fields fall back to the receiver only when `other` holds null, so an explicit 0f
        // from `other` still wins. For example, base radius 8f merged with override null gives 8f,
        // and merged with 12f gives 12f. Color strings are first passed through `presentOrNull()`
        // and fall back to the receiver's value when that call yields null.
        return NCWAlertItemThemeConfigOverride(
            backgroundCornerRadius = other.backgroundCornerRadius ?: backgroundCornerRadius,
            titleColor = other.titleColor.presentOrNull() ?: titleColor,
            descriptionColor = other.descriptionColor.presentOrNull() ?: descriptionColor,
            backgroundColor = other.backgroundColor.presentOrNull() ?: backgroundColor,
            iconColor = other.iconColor.presentOrNull() ?: iconColor,
            confirmButtonTextColor = other.confirmButtonTextColor.presentOrNull() ?: confirmButtonTextColor,
            confirmButtonBackgroundColor = other.confirmButtonBackgroundColor.presentOrNull() ?: confirmButtonBackgroundColor,
            confirmButtonBorderColor = other.confirmButtonBorderColor.presentOrNull() ?: confirmButtonBorderColor,
            confirmButtonCornerRadius = other.confirmButtonCornerRadius ?: confirmButtonCornerRadius,
            cancelButtonTextColor = other.cancelButtonTextColor.presentOrNull() ?: cancelButtonTextColor,
            cancelButtonBackgroundColor = other.cancelButtonBackgroundColor.presentOrNull() ?: cancelButtonBackgroundColor,
            cancelButtonBorderColor = other.cancelButtonBorderColor.presentOrNull() ?: cancelButtonBorderColor,
            cancelButtonCornerRadius = other.cancelButtonCornerRadius ?: cancelButtonCornerRadius,
            footerTextColor = other.footerTextColor.presentOrNull() ?: footerTextColor,
        )
    }
}
