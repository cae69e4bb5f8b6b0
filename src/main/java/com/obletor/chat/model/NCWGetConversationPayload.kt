/*
 * Asks the backend for a conversation id for the bot, optionally naming the current conversation.
 */
package com.obletor.chat.model

data class NCWGetConversationPayload(
    val botRefId: String? = null,
    val conversationId: String? = null
)
