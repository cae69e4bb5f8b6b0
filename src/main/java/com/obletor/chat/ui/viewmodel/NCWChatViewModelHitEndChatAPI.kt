/*
 * Sends an end-chat request through the repository in the view model's coroutine scope, then
 * publishes the repository result to the end-chat response field.
 */
package com.obletor.chat.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.endchat.NCWEndChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun NCWChatViewModel.hitEndChatAPI(message: NCWEndChatRequest) {
    viewModelScope.launch {
        try {
            val result = chatRepository.hitEndChatAPI(message)
            // The field is written only after switching to the main dispatcher, so observers see
            // the update on the main thread.
            withContext(Dispatchers.Main) {
                _endChatResponse.value = result
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                _endChatResponse.value = NCWState.Error(e.message ?: e.toString())
            }
        }
    }
}
