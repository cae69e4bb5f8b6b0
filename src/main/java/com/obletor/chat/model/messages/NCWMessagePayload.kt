/*
 * The message part of a user request: its id, the text sent (or an event:// payload), the label
 * shown for it and when it was sent.
 */
package com.obletor.chat.model.messages

data class NCWMessagePayload(
    val messageId: String? = null,
    val text: String? = null,
    val label: String? = null,
    val timestamp: Long? = null
)
