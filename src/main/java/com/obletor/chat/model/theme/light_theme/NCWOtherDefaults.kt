/*
 * Supplies fallback values for the "other" theme area, with several colors chosen by whether the
 * dark theme is active.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWOtherDefaults {
    /**
     * This is a getter, not a stored value, so every property read asks NCWThemeManager again and
     * follows a theme switch made after this object was first used.
     */
    private val isDark get() = NCWThemeManager.isDarkTheme()

    val titleColor: String get() = if (isDark) "#FFFFFF" else "#000000"
    val descriptionColor: String get() = if (isDark) "#AEB6BF" else "#85929C"
    val backgroundColor: String get() = "#0099CC"
    val downloadTranscriptColor: String get() = "#0000FF"
    val confirmButtonTextColor: String get() = if (isDark) "#FFFFFF" else "#000000"
    val disabledButtonTextColor: String get() = if (isDark) "#8A8A8A" else "#808080"
    val openLinkInWebview: Boolean get() = false
    val returnLaterEnabled: Boolean get() = true
    val pillTextColor: String get() = if (isDark) "#FFFFFF" else "#000000"
    val pillBackgroundColor: String get() = if (isDark) "#2A2A2A" else "#F8F9F9"
    val pillCornerRadius: Float get() = 6f
    val showBottomSheetHalfView: Boolean get() = false
}
