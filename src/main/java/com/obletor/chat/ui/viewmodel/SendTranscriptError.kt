/*
 * Receives the exception from a failed transcript send for the view model.
 */
package com.obletor.chat.ui.viewmodel

internal fun NCWChatViewModel.sendTranscriptError(e: Exception) {
    // The failure is ignored; no state is updated.
}
