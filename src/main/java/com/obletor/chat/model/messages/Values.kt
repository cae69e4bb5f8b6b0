/*
 * The values of a submitted form record, each a list of strings: status, request id, question
 * and default value.
 */
package com.obletor.chat.model.messages

data class Values(
    val status: List<String>? = null,
    val request: List<String>? = null,
    val question: List<String>? = null,
    val defaultValue: List<String>? = null
)
