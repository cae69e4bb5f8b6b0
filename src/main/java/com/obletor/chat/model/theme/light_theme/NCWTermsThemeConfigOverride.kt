/*
 * Holds optional overrides for the terms dialog's colors and corner radii, and combines two such
 * sets field by field. Every field defaults to null, which means unset. merge builds a new
 * instance in which the argument's set values take priority over the receiver's.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWTermsThemeConfigOverride(
    val backgroundCornerRadius: Float? = null,
    val titleColor: String? = null,
    val descriptionColor: String? = null,
    val backgroundColor: String? = null,
    val confirmButtonTextColor: String? = null,
    val confirmButtonBackgroundColor: String? = null,
    val confirmButtonBorderColor: String? = null,
    val confirmButtonCornerRadius: Float? = null,
    val denyButtonTextColor: String? = null,
    val denyButtonBackgroundColor: String? = null,
    val denyButtonBorderColor: String? = null,
    val denyButtonCornerRadius: Float? = null,
) : NCWOverrideFieldMergeable<NCWTermsThemeConfigOverride> {
    /**
     * Returns a fresh object and leaves both inputs unchanged. A color from other replaces ours
     * only when presentOrNull gives a non-null result. A radius from other replaces ours whenever
     * it is non-null.
     */
    override fun merge(other: NCWTermsThemeConfigOverride): NCWTermsThemeConfigOverride {
        // Example: if our confirmButtonCornerRadius is 8f and other's is 0f, the result is 0f. If
        // other's is null, the result stays 8f.
        return NCWTermsThemeConfigOverride(
            backgroundCornerRadius = other.backgroundCornerRadius ?: backgroundCornerRadius,
            titleColor = other.titleColor.presentOrNull() ?: titleColor,
            descriptionColor = other.descriptionColor.presentOrNull() ?: descriptionColor,
            backgroundColor = other.backgroundColor.presentOrNull() ?: backgroundColor,
            confirmButtonTextColor = other.confirmButtonTextColor.presentOrNull() ?: confirmButtonTextColor,
            confirmButtonBackgroundColor = other.confirmButtonBackgroundColor.presentOrNull() ?: confirmButtonBackgroundColor,
            confirmButtonBorderColor = other.confirmButtonBorderColor.presentOrNull() ?: confirmButtonBorderColor,
            confirmButtonCornerRadius = other.confirmButtonCornerRadius ?: confirmButtonCornerRadius,
            denyButtonTextColor = other.denyButtonTextColor.presentOrNull() ?: denyButtonTextColor,
            denyButtonBackgroundColor = other.denyButtonBackgroundColor.presentOrNull() ?: denyButtonBackgroundColor,
            denyButtonBorderColor = other.denyButtonBorderColor.presentOrNull() ?: denyButtonBorderColor,
            denyButtonCornerRadius = other.denyButtonCornerRadius ?: denyButtonCornerRadius,
        )
    }
}
