/*
 * Routes an upload-URL response into one of two view-model states, keeping send errors apart from
 * every other response.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.media_payload.NCWSignedUrlPayload
import com.obletor.chat.model.presigned_url.NCWGetMediaUploadUrl

internal fun NCWChatViewModel.processNextFileUploadResult(uploadResponse: NCWState<NCWGetMediaUploadUrl>) {
    if (uploadResponse is NCWState.SendMessageError) {
        // A payload of another type casts to null, which clears the error file.
        _errorFile.value = uploadResponse.payload as? NCWSignedUrlPayload
    } else {
        _getUploadedMediaUrl.value = uploadResponse
    }
}
