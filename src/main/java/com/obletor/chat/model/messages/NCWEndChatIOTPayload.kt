/*
 * The END_CHAT event published to the other tabs over MQTT, with the same JSON names as the
 * input-field events (isEvent, tabId, event_type, payload); its body says how the transcript is
 * offered.
 */
package com.obletor.chat.model.messages

import com.google.gson.annotations.SerializedName

data class NCWEndChatIOTPayload(
    @SerializedName("isEvent") val dataPacketType: Boolean? = null,
    val tabId: String? = null,
    @SerializedName("event_type") val event: String? = null,
    val payload: NCWEndChatIOTPayloadBody? = null
)

data class NCWEndChatIOTPayloadBody(
    val type: String? = null,
    val chatTranscriptInApp: Boolean? = null,
    val chatTranscriptEmail: Boolean? = null
)
