/*
 * The conversation id the backend hands out for a new chat.
 */
package com.obletor.chat.model

data class NCWGetConversationIdResponse(
    val conversationID: String? = null
)
