/*
 * Holds one language the chat offers: its code, its label and whether it is the selected one.
 */
package com.obletor.chat.model.theme

data class NCWLanguage(
    val code: String = "",
    val label: String = "",
    val isSelected: Boolean = false
)
