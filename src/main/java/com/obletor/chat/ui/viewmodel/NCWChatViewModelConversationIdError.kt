/*
 * Handles a failed conversation id fetch by resuming briefly on the main dispatcher, without
 * reading the exception or changing any state.
 */
package com.obletor.chat.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Switches to the main thread after a conversation ID fetch error; the error itself is ignored. */
internal suspend fun NCWChatViewModel.conversationIdError(exception: Exception) {
    withContext(Dispatchers.Main) {
    }
}
