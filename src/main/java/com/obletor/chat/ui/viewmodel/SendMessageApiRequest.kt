/*
 * Sends a message through the repository, then switches to the main dispatcher to report either
 * the result or the failure.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.messages.NCWWebhookPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.sendMessageApiRequest(
    payload: NCWWebhookPayload,
    eventPayload: NCWWebhookPayload
) {
    try {
        val result = chatRepository.sendMessage(payload)
        // On success, eventPayload, not payload, is the one published as the sent event.
        withContext(Dispatchers.Main) { sendMessageApiResult(result, eventPayload) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { sendMessageApiError(e) }
    }
}
