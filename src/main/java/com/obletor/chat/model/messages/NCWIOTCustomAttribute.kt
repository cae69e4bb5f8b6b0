/*
 * Carries one custom attribute as four optional strings, all defaulting to null.
 */
package com.obletor.chat.model.messages

data class NCWIOTCustomAttribute(
    val type: String? = null,
    val name: String? = null,
    val value: String? = null,
    val scope: String? = null
)
