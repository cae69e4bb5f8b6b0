/*
 * Loads chat history for a payload, external id, request mode and counter limit through the
 * repository, then publishes the result to the history holder on the main thread.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.NCWHistoryRequestMode
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.chat_history.NCWGetChatHistoryPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches chat history through the chat repository and updates [NCWChatViewModel._getChatHistory] with the result. */
internal suspend fun NCWChatViewModel.fetchChatHistory(
    payload: NCWGetChatHistoryPayload,
    externalId: String,
    mode: NCWHistoryRequestMode,
    maxCounter: Int
) {
    try {
        // The history holder is also passed to the repository, and the returned result replaces
        // its value once this call completes.
        val result = chatRepository.getChatHistory(payload, externalId, mode, maxCounter, _getChatHistory)
        withContext(Dispatchers.Main) {
            _getChatHistory.value = result
        }
    } catch (e: Exception) {
        // A failure replaces the holder's value with an error, on the main thread.
        withContext(Dispatchers.Main) {
            _getChatHistory.value = NCWState.Error(e.message ?: e.toString())
        }
    }
}
