/*
 * Describes one message, with every field nullable and defaulting to null, so an instance can be
 * built from partial data.
 */
package com.obletor.chat.model.messages

data class NCWIOTMessage(
    val messageId: String? = null,
    val type: String? = null,
    val messageValue: NCWIOTMessageValue? = null,
    val timestamp: Long? = null,
    val isUser: Boolean? = null,
    val status: String? = null,
    val additionalAttributes: NCWIOTAdditionalAttributes? = null,
    val hide: Boolean? = null,
    val ownerType: String? = null,
    val requestId: String? = null,
    val conversationId: String? = null
)
