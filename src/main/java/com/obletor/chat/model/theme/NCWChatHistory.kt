/*
 * Holds chat history limits as two Int counts, one of days and one of messages.
 */
package com.obletor.chat.model.theme

data class NCWChatHistory(
    val numberOfDays: Int,
    val numberOfMessages: Int
)
