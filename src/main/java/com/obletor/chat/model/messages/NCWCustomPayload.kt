/*
 * Streaming markers of a bot message: the chunk's index, its status (SUCCESS on the last one) and
 * whether the message is the aggregate of all chunks. The JSON keys are the property names.
 */
package com.obletor.chat.model.messages

data class NCWCustomPayload(
    val CHUNK_INDEX: Int? = null,
    val CHUNK_STATUS: String? = null,
    val IS_CHUNK_AGGREGATED_RESPONSE: Boolean? = null
)
