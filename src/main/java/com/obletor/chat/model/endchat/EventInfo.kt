/*
 * Wraps one Payload so that NCWEventData can carry it as its eventInfo.
 */
package com.obletor.chat.model.endchat

data class EventInfo(
    val payload: Payload
)
