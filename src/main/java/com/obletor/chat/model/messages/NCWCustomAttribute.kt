/*
 * One custom attribute sent with a message or event: its type (e.g. TEXT), name, value and the
 * scope it lives for (e.g. LIFE_TIME).
 */
package com.obletor.chat.model.messages

data class NCWCustomAttribute(
    val type: String? = null,
    val name: String? = null,
    val value: String? = null,
    val scope: String? = null
)
