/*
 * Holds a title and a list of option strings, with no behavior of its own.
 */
package com.obletor.chat.model.theme

data class NCWPositiveSuggestionMap(
    val options: List<String>,
    val title: String,
)
