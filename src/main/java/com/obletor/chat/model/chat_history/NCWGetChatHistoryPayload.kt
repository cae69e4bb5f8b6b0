/*
 * Groups the conversation id, bot reference and request body needed for one history fetch.
 */
package com.obletor.chat.model.chat_history

data class NCWGetChatHistoryPayload(
    val conversationId: String,
    val requestBody: NCWHistoryRequestBody,
    val botRefId: String
)
