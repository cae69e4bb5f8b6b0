/*
 * Asks the chat repository for MQTT credentials for one bot and conversation, then hands the
 * result to the view model's credentials holder.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches AWS MQTT credentials through the chat repository and updates [NCWChatViewModel._getAWSMQTTCredentials]. */
internal suspend fun NCWChatViewModel.fetchAWSMQTTCredentials(botRef: String, conversationId: String) {
    try {
        val result = chatRepository.getAWSMQTTCredentials(botRef, conversationId)
        // The assignment runs inside the main dispatcher, so the holder only changes on the main
        // thread.
        withContext(Dispatchers.Main) {
            _getAWSMQTTCredentials.value = result
        }
    } catch (e: Exception) {
        // A failure is handed to the holder as an error, on the main thread.
        withContext(Dispatchers.Main) {
            _getAWSMQTTCredentials.value = NCWState.Error(e.message ?: e.toString())
        }
    }
}
