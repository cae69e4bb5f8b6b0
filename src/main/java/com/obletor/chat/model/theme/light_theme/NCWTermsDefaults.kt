/*
 * Supplies the default colours and corner radii for the terms screen, choosing light or dark
 * values from the current theme.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWTermsDefaults {
    /**
     * This is a getter rather than a stored value, so every read asks NCWThemeManager again and a
     * theme switch takes effect on the next access.
     */
    private val isDark get() = NCWThemeManager.isDarkTheme()

    val backgroundColor get() = if (isDark) "#121212" else "#FFFFFF"
    val backgroundCornerRadius get() = 20f

    /* Title */
    val titleColor get() = if (isDark) "#9CC7DC" else "#374E57"

    /* Description */
    val descriptionColor get() = if (isDark) "#A6A6A6" else "#363636"

    /* Confirm Button */
    val confirmButtonTextColor get() = "#FFFFFF"
    val confirmButtonBackgroundColor get() = if (isDark) "#6AA8FF" else "#1E6FF1"
    /**
     * The alpha is zero in #AARRGGBB form, so the confirm button draws no visible border.
     */
    val confirmButtonBorderColor get() = "#00000000"
    val confirmButtonCornerRadius get() = 16f

    /* Deny Button */
    val denyButtonTextColor get() = if (isDark) "#6AA8FF" else "#1E6FF1"
    val denyButtonBackgroundColor get() = "#00000000"
    val denyButtonBorderColor get() = "#00000000"
    val denyButtonCornerRadius get() = 16f
}
