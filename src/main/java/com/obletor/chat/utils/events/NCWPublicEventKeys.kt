/*
 * Holds the string keys for public event fields, each key being the lowercase snake_case form of
 * its constant name.
 */
package com.obletor.chat.utils.events

enum class NCWPublicEventKeys(val key: String) {
    EVENT_TYPE("event_type"),
    EVENT_DATA("event_data"),
    CONVERSATION_ID("conversation_id"),
    SENT_EMAIL("sent_email"),
    URL("url"),
    PHONE_NUMBER("phone_number"),
    ERROR_DETAILS("error_details"),
    ERROR("error"),
    EVENT_SUB_TYPE("event_sub_type"),
    FLOW_COMPLETED("flow_completed"),
    EVENT_PAYLOAD("event_payload"),
}
