/*
 * Wraps a single string value in a data class, giving it equality and copy.
 */
package com.obletor.chat.model.theme

data class NCWRealTimeChatService(
    val value: String,
)
