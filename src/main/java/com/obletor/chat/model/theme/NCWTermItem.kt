/*
 * Holds one terms entry: activity and archive flags, title, details text and button.
 */
package com.obletor.chat.model.theme

data class NCWTermItem(
    val isActive: Boolean = false,
    val isArchived: Boolean = false,
    val title: String = "",
    val details: String = "",
    val button: NCWTermButton = NCWTermButton()
)
