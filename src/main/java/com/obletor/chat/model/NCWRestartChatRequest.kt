/*
 * A restart or terms event for the bot, with the same event body as end chat and custom events.
 */
package com.obletor.chat.model

import com.obletor.chat.model.endchat.NCWRequestBody

data class NCWRestartChatRequest(
    val botRefId: String? = null,
    val requestBody: NCWRequestBody? = null
)
