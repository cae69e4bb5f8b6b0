/*
 * Holds the optional custom attribute list read by the IoT payload builders.
 */
package com.obletor.chat.model.messages

data class NCWAdditionalAttributes(
    val CUSTOM_ATTRIBUTES: List<NCWCustomAttribute>? = null
)
