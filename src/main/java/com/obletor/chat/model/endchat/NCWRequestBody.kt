/*
 * The body of an event sent to the bot (end chat, restart, terms, custom and reauthorization
 * events): bot, channel, conversation, the event itself, how it shows in the chat, who sent it and
 * when, and its custom attributes.
 */
package com.obletor.chat.model.endchat

import com.obletor.chat.model.messages.NCWAdditionalAttributes

data class NCWRequestBody(
    val botId: String? = null,
    val channelName: String? = null,
    val conversationId: String? = null,
    val event: NCWEventData? = null,
    val eventType: String? = null,
    val persistInHistory: Boolean? = null,
    val senderId: String? = null,
    val timestamp: Long? = null,
    val type: String? = null,
    val additionalAttributes: NCWAdditionalAttributes? = null
)
