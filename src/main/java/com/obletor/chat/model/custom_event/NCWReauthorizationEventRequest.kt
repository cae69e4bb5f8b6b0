/*
 * Pairs a bot reference id with the same end-chat request body type for a reauthorization event.
 */
package com.obletor.chat.model.custom_event

import com.obletor.chat.model.endchat.NCWRequestBody

data class NCWReauthorizationEventRequest(
    val botRefId: String,
    val requestBody: NCWRequestBody
)
