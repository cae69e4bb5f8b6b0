/*
 * A named flag sent with a bot message or agent desk event, e.g. END_CHAT or DISABLE_INPUT_FIELD.
 */
package com.obletor.chat.model.messages

data class CustomField(
    val name: String? = null
)
