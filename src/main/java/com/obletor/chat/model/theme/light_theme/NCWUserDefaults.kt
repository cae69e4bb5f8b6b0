/*
 * Gives default user colours, read fresh on each access so they track the current theme.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWUserDefaults {

    private val isDark: Boolean
        get() = NCWThemeManager.isDarkTheme()

    /**
     * Dark theme yields white text; light theme yields black.
     */
    val textColor: String
        get() = if (isDark) "#FFFFFF" else "#000000"

    val backgroundColor: String
        get() = if (isDark) "#2E2E2E" else "#E6E6E6"

}
