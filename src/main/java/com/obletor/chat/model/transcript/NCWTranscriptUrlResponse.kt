/*
 * Where the conversation's transcript can be downloaded.
 */
package com.obletor.chat.model.transcript

data class NCWTranscriptUrlResponse(
    val url: String? = null
)
