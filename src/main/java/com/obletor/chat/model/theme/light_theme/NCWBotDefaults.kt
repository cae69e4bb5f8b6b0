/*
 * Supplies default bot colors, some of them chosen by the current theme.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWBotDefaults {
    private val isDark get() = NCWThemeManager.isDarkTheme()

    /**
     * This is a getter rather than a stored value, so each read checks isDark again.
     */
    val backgroundColor get() = if (isDark) "#2E2E2E" else "#E6E6E6"
    val quickReplyBackgroundColor = "#4DA3FF"
    val quickReplyBorderColor get() = if (isDark) "#4A4A4A" else "#D1D5DB"
    val quickReplyTextColor = "#374E57"
    val textColor get() = if (isDark) "#FFFFFF" else "#000000"
}
