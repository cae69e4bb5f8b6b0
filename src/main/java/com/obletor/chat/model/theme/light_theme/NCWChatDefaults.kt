/*
 * Supplies the chat window background default, rechecking the theme flag on every read.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWChatDefaults {
    val chatWindowBackgroundColor: String
        get() = if (NCWThemeManager.isDarkTheme()) "#000000" else "#FFFFFF"
}
