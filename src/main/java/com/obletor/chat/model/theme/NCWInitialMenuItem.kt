/*
 * Holds one menu item's name and label, both non-null strings.
 */
package com.obletor.chat.model.theme

data class NCWInitialMenuItem(
    val name: String,
    val label: String
)
