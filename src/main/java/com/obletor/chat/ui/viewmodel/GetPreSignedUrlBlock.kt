/*
 * Requests a presigned URL for a media payload from the repository and publishes the result to
 * _getSignedUrl.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.getPreSignedUrlBlock(payload: NCWSignedUrlPayload) {
    try {
        val result = chatRepository.getPreSignedUrl(payload)
        withContext(Dispatchers.Main){
            _getSignedUrl.value = result
        }
    } catch (ex: Exception) {
        // A failure is posted on the main thread as an error.
        withContext(Dispatchers.Main) {
            _getSignedUrl.value = NCWState.Error(ex.message ?: ex.toString())
        }
    }
}
