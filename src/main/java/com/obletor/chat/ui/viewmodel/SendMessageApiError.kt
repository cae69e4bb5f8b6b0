/*
 * Receives the exception caught by sendMessageApiRequest, on the main dispatcher.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState

internal fun NCWChatViewModel.sendMessageApiError(e: Exception) {
    _sendMessage.value = NCWState.Error(e.message ?: e.toString())
}
