/*
 * Uploads a file using a presigned-URL response through chatRepository and stores the returned
 * result in _getUploadedMediaUrl.
 */
package com.obletor.chat.ui.viewmodel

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
        // If the upload throws, the assignment below never runs, so _getUploadedMediaUrl keeps its
        // previous value.
        val result = chatRepository.uploadFile(mediaUri, response)
        withContext(Dispatchers.Main) {
            _getUploadedMediaUrl.value = result
        }
    } catch (e: Exception) {
        // Failures are only switched back to the main thread, nothing else is done with them
        withContext(Dispatchers.Main) { }
    }
}
