/*
 * A user message as the webhook receives it: the bot, whether the user sent it, and the request
 * body with the message, its attachments and custom attributes. Bot messages echo the body back as
 * their requestPayload.
 */
package com.obletor.chat.model.messages

data class NCWWebhookPayload(
    val botRefId: String? = null,
    val isUser: Boolean? = null,
    val requestBody: NCWWebhookRequestBody? = null
)

data class NCWWebhookRequestBody(
    val conversationId: String? = null,
    val messagePayload: NCWMessagePayload? = null,
    val attachmentList: List<NCWAttachmentList>? = null,
    val additionalAttributes: NCWAdditionalAttributes? = null
)
