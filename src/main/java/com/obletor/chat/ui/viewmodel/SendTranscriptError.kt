/*
 * Receives the exception from a failed transcript send for the view model.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState

internal fun NCWChatViewModel.sendTranscriptError(e: Exception) {
    _sendMessage.value = NCWState.Error(e.message ?: e.toString())
}
