/*
 * Describes one message, with every field nullable and defaulting to null, so an instance can be
 * built from partial data.
 */
package com.obletor.chat.model.messages

import com.google.gson.annotations.SerializedName

data class NCWIOTMessage(
    @SerializedName("messageId") val id: String? = null,
    @SerializedName("type") val messageDisplayType: String? = null,
    @SerializedName("messageValue") val value: NCWIOTMessageValue? = null,
    val timestamp: Long? = null,
    @SerializedName("isUser") val sentByUser: Boolean? = null,
    val status: String? = null,
    val additionalAttributes: NCWIOTAdditionalAttributes? = null,
    @SerializedName("hide") val disableInputField: Boolean? = null,
    @SerializedName("ownerType") val conversationMessageSource: String? = null,
    @SerializedName("requestId") val replyToId: String? = null,
    val conversationId: String? = null
)
