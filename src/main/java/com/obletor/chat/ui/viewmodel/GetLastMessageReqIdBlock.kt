/*
 * Asks the repository for a conversation's last message request id and publishes the result to
 * _getLastReqId.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.getLastMessageReqIdBlock(botRefId: String, conversationId: String) {
    try {
        val result = chatRepository.getLastMessageReqId(botRefId, conversationId)
        // The write happens on the main dispatcher, while the fetch itself runs on the caller's
        // context.
        withContext(Dispatchers.Main){
            _getLastReqId.value = result
        }
    } catch (ex: Exception) {
        // A failure is posted on the main thread as an error.
        withContext(Dispatchers.Main) {
            _getLastReqId.value = NCWState.Error(ex.message ?: ex.toString())
        }
    }
}
