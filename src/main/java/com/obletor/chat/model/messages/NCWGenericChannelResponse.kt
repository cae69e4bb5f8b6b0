/*
 * One bot or agent message as it arrives over MQTT (and as history returns it): who sent it and
 * why, the user request it answers, its attachments, the streaming chunk markers and the custom
 * fields that carry commands such as END_CHAT or DISABLE_CHAT_INPUT.
 */
package com.obletor.chat.model.messages

import com.google.gson.JsonObject

data class NCWGenericChannelResponse(
    val triggerType: String? = null,
    val requestId: String? = null,
    val ownerType: String? = null,
    val eventObject: JsonObject? = null,
    val requestPayload: NCWWebhookRequestBody? = null,
    val attachments: List<NCWAttachment>? = null,
    val customPayload: NCWCustomPayload? = null,
    val customFields: List<CustomField>? = null
)
