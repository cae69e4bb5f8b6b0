/*
 * Holds fixed header values whose names match the optional fields of the header override.
 */
package com.obletor.chat.model.theme.light_theme

object NCWHeaderDefaults {
    val backgroundColor = "#0099CC"
    val tintColor = "#000000"
    val iconBackgroundColor = "#FFFFFF"
    val gradientColors = emptyList<String>()
    val gradientDirection = 8
    val isGradientApplied = false
    val isBackPressPopupEnabled = false
    val enableCrossMinimizeButtons = false
}
