/*
 * Requests a presigned URL for a media payload from the repository and publishes the result to
 * _getSignedUrl.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.media_payload.NCWSignedUrlPayload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.getPreSignedUrlBlock(payload: NCWSignedUrlPayload) {
    try {
        // If this call throws, the assignment is skipped and _getSignedUrl keeps its previous
        // value.
        val result = chatRepository.getPreSignedUrl(payload)
        withContext(Dispatchers.Main){
            _getSignedUrl.value = result
        }
    } catch (ex: Exception) {
        // Failures are swallowed; nothing is posted on the main thread.
        withContext(Dispatchers.Main) {
        }
    }
}
