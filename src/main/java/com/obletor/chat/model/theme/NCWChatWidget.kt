/*
 * Holds the widget's height and width as strings rather than numbers.
 */
package com.obletor.chat.model.theme

data class NCWChatWidget(
    val height: String,
    val width: String
)
