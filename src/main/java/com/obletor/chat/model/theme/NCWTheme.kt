/*
 * Carries theme color settings, including a global-theme flag and a list of gradient colors with a
 * direction.
 */
package com.obletor.chat.model.theme

data class NCWTheme(
    val color: String,
    val current: String,
    val globalColorTheme: Boolean,
    val gradient: Boolean,
    val gradientColors: List<String>,
    val gradientDirection: Int
)
