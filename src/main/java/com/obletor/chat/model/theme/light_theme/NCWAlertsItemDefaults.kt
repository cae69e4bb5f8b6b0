/*
 * Supplies the built-in alert colours and corner radii, with shared values at the top level and
 * severity-specific ones in High and Medium. Every getter asks NCWThemeManager whether the dark
 * theme is active on each read, so callers always get the value for the current mode. Const values
 * are the same in both modes.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWAlertsItemDefaults {

    private fun isDark(): Boolean = NCWThemeManager.isDarkTheme()

    // Shared across High and Medium
    val titleColor: String get() = if (isDark()) "#9CC7DC" else "#374E57"
    val descriptionColor: String get() = if (isDark()) "#A6A6A6" else "#363636"
    /**
     * This is const because it does not depend on the theme. Making it theme-dependent needs a
     * get(), since a const cannot call isDark.
     */
    const val confirmButtonBorderColor: String = "#00000000"
    val confirmButtonTextColor: String get() = if (isDark()) "#000000" else "#FFFFFF"
    val confirmButtonBackgroundColor: String get() = if (isDark()) "#E0E0E0" else "#1C1F2A"
    const val confirmButtonCornerRadius: Float = 16f
    const val cancelButtonCornerRadius: Float = 16f
    const val cancelButtonBackgroundColor: String = "#00000000"
    const val backgroundCornerRadius: Float = 20f
    val footerTextColor: String get() = if (isDark()) "#A6A6A6" else "#374E57"

    object High {
        val backgroundColor: String get() = if (isDark()) "#3D1010" else "#FCF2F2"
        const val iconColor: String = "#E22C2C"
        val cancelButtonTextColor: String get() = if (isDark()) "#E0E0E0" else "#1C1F2A"
        val cancelButtonBorderColor: String get() = if (isDark()) "#666666" else "#1C1F2A"
    }

    object Medium {
        val backgroundColor: String get() = if (isDark()) "#3D2400" else "#FEF5EC"
        const val iconColor: String = "#F06C00"
        const val cancelButtonBorderColor: String = "#00000000"
        val cancelButtonTextColor: String get() = if (isDark()) "#E0E0E0" else "#1C1F2A"
    }
}
