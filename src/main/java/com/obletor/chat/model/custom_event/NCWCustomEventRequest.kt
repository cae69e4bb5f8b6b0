/*
 * Pairs a bot reference id with the shared end-chat request body type for a custom event.
 */
package com.obletor.chat.model.custom_event

import com.obletor.chat.model.endchat.NCWRequestBody

data class NCWCustomEventRequest(
    val botRefId: String,
    val requestBody: NCWRequestBody
)
