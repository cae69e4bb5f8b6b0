/*
 * Bubble defaults; the timestamp color is chosen from the theme flag on every read.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.model.theme.NCWThemeManager

object NCWBubbleDefaults {
    val borderRadius: String = "15f"
    val timeStampColor: String
        get() = if (NCWThemeManager.isDarkTheme()) "#7A7A7A" else "#D3D3D3"
}
