/*
 * The outcome of one backend call as the repository hands it on: Success with the parsed body,
 * Error with a message, or SendMessageError carrying the request that could not be sent (an
 * upload's NCWSignedUrlPayload), which callers match in their else branches.
 */
package com.obletor.chat.model.base_response

sealed class NCWState<out T> {
    data class Success<out T>(val data: T) : NCWState<T>()
    data class Error(val message: String?) : NCWState<Nothing>()
    data class SendMessageError(val payload: Any?) : NCWState<Nothing>()
}
