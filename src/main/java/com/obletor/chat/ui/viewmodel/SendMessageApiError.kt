/*
 * Receives the exception caught by sendMessageApiRequest, on the main dispatcher.
 */
package com.obletor.chat.ui.viewmodel

internal fun NCWChatViewModel.sendMessageApiError(e: Exception) {
    // The failure is ignored; no state is updated.
}
