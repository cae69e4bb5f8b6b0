/*
 * Defines three internal conversation events, each holding a string value identical to its
 * constant name.
 */
package com.obletor.chat.utils.events

/**
 * Conversation-level events.
 */
internal enum class NCWConversationEvent(val value: String) {
    USER_MESSAGE_SENT("USER_MESSAGE_SENT"),
    VA_RESPONSE_RECEIVED("VA_RESPONSE_RECEIVED"),
    AGENT_RESPONSE_RECEIVED("AGENT_RESPONSE_RECEIVED"),
}
