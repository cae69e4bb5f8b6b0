/*
 * Asks for a presigned upload target for one file of the conversation; kept as the failed file
 * when its upload does not go through.
 */
package com.obletor.chat.model.media_payload

data class NCWSignedUrlPayload(
    val botRefId: String? = null,
    val conversationId: String? = null,
    val fileName: String? = null,
    val fileType: String? = null
)
