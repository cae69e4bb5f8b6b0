/*
 * Pairs a bot reference with an NCWRequestBody in one request value.
 */
package com.obletor.chat.model.endchat

data class NCWEndChatRequest(
    val botRefId: String,
    val requestBody: NCWRequestBody
    )
