/*
 * Holds a menu header and an item list, which may be null.
 */
package com.obletor.chat.model.theme

data class NCWInitialMenuConfiguration(
    val header: String,
    val menuItems: List<NCWInitialMenuItem>?
)
