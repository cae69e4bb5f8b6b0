/*
 * Event record of type INPUT_FIELD_TEMPORARY_DISABLE; isEvent defaults to true, payload to false,
 * tabId to null.
 */
package com.obletor.chat.model.messages

import com.google.gson.annotations.SerializedName

data class NCWInputFieldTemporaryDisableIOTPayload(
    @SerializedName("isEvent") val dataPacketType: Boolean = true,
    val tabId: String? = null,
    @SerializedName("event_type") val event: String = "INPUT_FIELD_TEMPORARY_DISABLE",
    val payload: Boolean = false
)
