/*
 * Sends a chat restart request through the repository and stores the response in _restartResponse
 * on the main thread.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.NCWRestartChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.hitRestartWebHook(message: NCWRestartChatRequest) {
    try {
        val result = chatRepository.hitRestartRequestAPI(message)
        // The repository call runs in the caller's context, and only the assignment is moved to
        // Main.
        withContext(Dispatchers.Main) {
            _restartResponse.value = result
        }
    } catch (e: Exception) {
        // The failure is switched to the main thread but otherwise ignored.
        withContext(Dispatchers.Main) {
        }
    }
}
