/*
 * Asks the chat repository for MQTT credentials for one bot and conversation, then hands the
 * result to the view model's credentials holder.
 */
package com.obletor.chat.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches AWS MQTT credentials through the chat repository and updates [NCWChatViewModel._getAWSMQTTCredentials]. */
internal suspend fun NCWChatViewModel.fetchAWSMQTTCredentials(botRef: String, conversationId: String) {
    // If the repository call throws, the assignment is skipped and the holder keeps its previous
    // value.
    try {
        val result = chatRepository.getAWSMQTTCredentials(botRef, conversationId)
        // The assignment runs inside the main dispatcher, so the holder only changes on the main
        // thread.
        withContext(Dispatchers.Main) {
            _getAWSMQTTCredentials.value = result
        }
    } catch (e: Exception) {
        // Failures are ignored; only the switch to the main thread happens.
        withContext(Dispatchers.Main) {
        }
    }
}
