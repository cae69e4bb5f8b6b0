/*
 * The request id of the last user message of a conversation, as the backend knows it.
 */
package com.obletor.chat.model

data class NCWLastMessageReqIdResponse(
    val requestId: String? = null
)
