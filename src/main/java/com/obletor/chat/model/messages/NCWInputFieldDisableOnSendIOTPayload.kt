/*
 * Event record of type INPUT_FIELD_DISABLE_ON_SEND; isEvent and payload default to true, tabId to
 * null.
 */
package com.obletor.chat.model.messages

import com.google.gson.annotations.SerializedName

data class NCWInputFieldDisableOnSendIOTPayload(
    @SerializedName("isEvent") val dataPacketType: Boolean = true,
    val tabId: String? = null,
    @SerializedName("event_type") val event: String = "INPUT_FIELD_DISABLE_ON_SEND",
    val payload: Boolean = true
)
