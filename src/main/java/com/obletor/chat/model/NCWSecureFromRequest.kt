/*
 * Asks the backend for the secure form that a bot request in the conversation calls for.
 */
package com.obletor.chat.model

data class NCWSecureFromRequest(
    val botRefId: String? = null,
    val conversationId: String? = null,
    val requestId: String? = null
)
