/*
 * Pairs a label string with a text string, with no behavior of its own.
 */
package com.obletor.chat.model.theme

data class NCWQuickMenuOption(
    val label: String,
    val text: String,
)
