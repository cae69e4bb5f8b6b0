/*
 * Uploads a file using a presigned-URL response through chatRepository and stores the returned
 * result in _getUploadedMediaUrl.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.presigned_url.NCWGetPreSignedUrl

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the file and publishes the result on the main thread
private suspend fun NCWChatViewModel.uploadFileWork(
    mediaUri: File,
    response: NCWGetPreSignedUrl
) {
    try {
        val result = chatRepository.uploadFile(mediaUri, response)
        withContext(Dispatchers.Main) {
            _getUploadedMediaUrl.value = result
        }
    } catch (e: Exception) {
        // A failure is published as an error on the main thread
        withContext(Dispatchers.Main) { _getUploadedMediaUrl.value = NCWState.Error(e.message ?: e.toString()) }
    }
}
