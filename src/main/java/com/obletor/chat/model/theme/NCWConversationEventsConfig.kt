/*
 * Holds a single enabled flag that defaults to false when a Kotlin caller omits it.
 */
package com.obletor.chat.model.theme

data class NCWConversationEventsConfig(
    val isEnabled: Boolean = false
)
