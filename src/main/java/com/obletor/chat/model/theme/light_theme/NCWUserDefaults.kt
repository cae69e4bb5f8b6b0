/*
 * Gives default user colours, read fresh on each access so they track the current theme.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWUserDefaults {

    private val isDark: Boolean
        get() = NCWThemeManager.isDarkTheme()

    /**
     * Dark theme yields black text; light theme yields white.
     */
    val textColor: String
        get() = if (isDark) "#000000" else "#FFFFFF"

    val backgroundColor: String
        get() = if (isDark) "#2E2E2E" else "#E6E6E6"

}
