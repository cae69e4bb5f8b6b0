/*
 * Supplies the chat UI's colors as ARGB ints, picking a dark or light value each time a property
 * is read. Every themed getter consults isDark, which asks NCWThemeManager at access time, so
 * nothing is cached and a theme switch shows up on the next read. Callers should therefore read
 * these properties when drawing rather than keep the ints. The dimming scrim and browser link
 * colors are the same in both themes, and the sheet border reuses the scroll button border.
 */
package com.obletor.chat.model.theme.DefaultColors

import android.graphics.Color
import com.obletor.chat.model.theme.NCWThemeManager

/**
 * As a Kotlin object this has one shared instance, and internal limits it to the module.
 */
internal object NCWColors {

    /**
     * Asked on every color read; the object holds no theme state of its own.
     */
    private val isDark: Boolean
        get() = NCWThemeManager.isDarkTheme()

    // Title and Description
    val titleColor: Int
        get() = if (isDark) Color.parseColor("#9CC7DC") else Color.parseColor("#374E57")

    /**
     * Each read parses the hex string again, and a six-digit "#RRGGBB" string gives full alpha, so
     * these colors are opaque.
     */
    val descriptionColor: Int
        get() = if (isDark) Color.parseColor("#A6A6A6") else Color.parseColor("#363636")

    // Text Fields
    val textFieldBorder: Int
        get() = if (isDark) Color.parseColor("#4B5563") else Color.parseColor("#D1D5DB")

    val placeholderTextColor: Int
        get() = if (isDark) Color.parseColor("#8A8A8A") else Color.parseColor("#6D6D6D")

    // Thumb Tint
    val thumbTintColor: Int
        get() = if (isDark) Color.parseColor("#9CC7DC") else Color.parseColor("#374E57")

    // Status Colors
    val successColor: Int
        get() = if (isDark) Color.parseColor("#4CAF50") else Color.parseColor("#2E7D32")

    val warningColor: Int
        get() = if (isDark) Color.parseColor("#FFC107") else Color.parseColor("#F4B400")

    val errorColor: Int
        get() = if (isDark) Color.parseColor("#FF8A75") else Color.parseColor("#FF7661")

    // Pill Shadow
    val pillShadowColor: Int
        get() = if (isDark) Color.argb(51, 255, 255, 255) else Color.argb(153, 0, 0, 0)

    // Dimming Scrim
    val dimmingScrimColor: Int
        get() = Color.argb(102, 0, 0, 0)

    // Browser View
    val browserDefaultLinkColor: Int
        get() = Color.rgb(0, 0, 238)

    // Close Button
    val closeButtonBackgroundColor: Int
        get() = if (isDark) Color.parseColor("#404040") else Color.parseColor("#F5F5F5")

    val closeButtonIconColor: Int
        get() = if (isDark) Color.parseColor("#A3A3A3") else Color.parseColor("#737373")

    // Scroll Button
    val scrollButtonBorderColor: Int
        get() = if (isDark) Color.parseColor("#4A4A4C") else Color.parseColor("#DDDFE1")

    val scrollButtonIconColor: Int
        get() = if (isDark) Color.parseColor("#F2F2F7") else Color.parseColor("#575757")

    /**
     * Color.WHITE is opaque white, so the light value needs no parsing.
     */
    val scrollButtonBackgroundColor: Int
        get() = if (isDark) Color.parseColor("#2C2C2E") else Color.WHITE

    // Sheet
    val sheetBorderColor: Int
        get() = scrollButtonBorderColor

    val sheetBackgroundColor: Int
        get() = if (isDark) Color.parseColor("#1C1C1E") else Color.WHITE

    // Text Field Background
    val textFieldBackground: Int
        get() = if (isDark) Color.BLACK else Color.WHITE
}
