/*
 * Event record of type INPUT_FIELD_DISABLE_ON_SEND; isEvent and payload default to true, tabId to
 * null.
 */
package com.obletor.chat.model.messages

internal data class NCWInputFieldDisableOnSendIOTPayload(
    val isEvent: Boolean = true,
    val tabId: String? = null,
    val event_type: String = "INPUT_FIELD_DISABLE_ON_SEND",
    val payload: Boolean = true
)
