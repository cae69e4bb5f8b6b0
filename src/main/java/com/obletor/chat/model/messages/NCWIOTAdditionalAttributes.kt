/*
 * The custom attributes of a message published to the other tabs over MQTT.
 */
package com.obletor.chat.model.messages

data class NCWIOTAdditionalAttributes(
    val customAttributes: List<NCWIOTCustomAttribute>? = null
)
