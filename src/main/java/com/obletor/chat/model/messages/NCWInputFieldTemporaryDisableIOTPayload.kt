/*
 * Event record of type INPUT_FIELD_TEMPORARY_DISABLE; isEvent defaults to true, payload to false,
 * tabId to null.
 */
package com.obletor.chat.model.messages

internal data class NCWInputFieldTemporaryDisableIOTPayload(
    val isEvent: Boolean = true,
    val tabId: String? = null,
    val event_type: String = "INPUT_FIELD_TEMPORARY_DISABLE",
    val payload: Boolean = false
)
