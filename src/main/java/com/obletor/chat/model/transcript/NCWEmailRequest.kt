/*
 * Asks for the conversation's transcript to be sent to an e-mail address.
 */
package com.obletor.chat.model.transcript

data class NCWEmailRequest(
    val botRefId: String? = null,
    val conversationId: String? = null,
    val email: String? = null
)
