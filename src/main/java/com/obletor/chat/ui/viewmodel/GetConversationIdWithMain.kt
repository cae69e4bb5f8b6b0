/*
 * Asks the repository for a conversation id, passing onRestart through unchanged, then applies the
 * result to the view model.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NCWChatViewModel.getConversationIdWithMain(payload: NCWGetConversationPayload, onRestart: Boolean?) {
        try {

            val result = chatRepository.getConversationId(payload, onRestart)

            // The fetch runs on the caller's dispatcher, and only the update switches to Main.
            withContext(Dispatchers.Main) {
                updateConversationId(result)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                updateConversationId(NCWState.Error(e.message ?: e.toString()))
            }
        }
 }
