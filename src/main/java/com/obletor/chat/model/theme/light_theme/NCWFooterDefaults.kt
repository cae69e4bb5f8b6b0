/*
 * Supplies the footer's default colors and settings. Most colors are getters that ask
 * NCWThemeManager on every read whether the dark theme is active and return the dark or light hex
 * string. The background, corner radius, visibility flags and branding text are fixed values.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

/**
 * In here default values of footer config parameters are defined
 */
object NCWFooterDefaults {
    /**
     * This is not cached, so each color read reflects the theme at that moment, and a theme change
     * shows up on the next read without resetting anything.
     */
    private val isDark: Boolean
        get() = NCWThemeManager.isDarkTheme()

    /**
     * This stays white in both themes, unlike tintColor and the theme-dependent getters below.
     */
    val backgroundColor: String = "#FFFFFF"
    val tintColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"

    // Input box colors - Dark Mode Variants
    val inputBoxBackgroundColor: String
        get() = if (isDark) "#1F1F1F" else "#FAFAFA"
    val inputBoxTextColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"
    val inputBoxPlaceholderColor: String
        get() = if (isDark) "#8A8A8A" else "#6D6D6D"
    val inputBoxBorderColor: String
        get() = if (isDark) "#3A3A3A" else "#CDCDCD"
    val inputBoxDisabledBackgroundColor: String
        get() = if (isDark) "#2A2A2A" else "#F2F2F2"
    val inputBoxDisabledBorderColor: String
        get() = if (isDark) "#3A3A3A" else "#E0E0E0"
    val inputBoxCornerRadius: Float = 8f

    val isFooterHidden: Boolean = false
    val isObletorBrandingEnabled: Boolean = true
    val obletorBrandingText: String = "Powered by Obletor"
    val obletorBrandingTextColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"

    // MARK: - Send Button Colors
    val sendButtonBackgroundColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"
    /**
     * This is always the opposite of sendButtonBackgroundColor: black on white in the dark theme
     * and white on black in the light theme, so the two stay in contrast.
     */
    val sendButtonColor: String
        get() = if (isDark) "#000000" else "#FFFFFF"

    // MARK: - Mic Button Colors
    val micButtonColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"
    val micButtonBackgroundColor: String
        get() = if (isDark) "#2E2E2E" else "#E7EAEC"

    // MARK: - Voice Typing Indicator Colors
    val voiceTypingIndicatorBackgroundColor: String
        get() = if (isDark) "#3A3A3A" else "#D1D1D6"
    val voiceTypingIndicatorAnimationColor: String
        get() = if (isDark) "#6F5CFF" else "#4D39E9"
    val voiceTypingIndicatorTextColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"
}
