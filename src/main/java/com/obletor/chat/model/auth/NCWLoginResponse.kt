/*
 * Carries a login result: conversation id, message, status code, and an optional external id that
 * defaults to null.
 */
package com.obletor.chat.model.auth

data class NCWLoginResponse(
    val authenticatedConversationId: String,
    val message: String,
    val statusCode: Int,
    val externalId: String? = null
)
