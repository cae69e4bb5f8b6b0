/*
 * Sends a chat restart request through the repository and stores the response in _restartResponse
 * on the main thread.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.NCWRestartChatRequest
import com.obletor.chat.model.base_response.NCWState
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
        // The failure is published as the restart response on the main thread.
        withContext(Dispatchers.Main) {
            _restartResponse.value = NCWState.Error(e.message ?: e.toString())
        }
    }
}
