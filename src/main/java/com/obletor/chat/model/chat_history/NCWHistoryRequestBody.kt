/*
 * Bounds a history request by message count and day span; timestamp is optional and null by
 * default.
 */
package com.obletor.chat.model.chat_history

data class NCWHistoryRequestBody(
    val numberOfMessages: Int,
    val numberOfDays: Int,
    val timestamp: Long? = null
)
