/*
 * Holds the action string used to signal a theme change.
 */
package com.obletor.chat.model.theme

object NCWThemeEvents {
    const val ACTION_THEME_CHANGED = "com.obletor.chat.ACTION_THEME_CHANGED"
}
