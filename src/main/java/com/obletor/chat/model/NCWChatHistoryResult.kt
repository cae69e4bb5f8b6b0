/*
 * A page of chat history: the past bot, agent and user turns, in the shape live messages arrive in.
 */
package com.obletor.chat.model

import com.obletor.chat.model.messages.NCWGenericChannelResponse

data class NCWChatHistoryResult(
    val data: NCWChatHistoryData = NCWChatHistoryData()
)

data class NCWChatHistoryData(
    val responses: List<NCWGenericChannelResponse>? = null
)
