/*
 * Sends a reauthorization event request through the repository and publishes the response by
 * assigning it to _reauthorizationEventResponse.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.custom_event.NCWReauthorizationEventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.hitReauthorizationEventWebHook(message: NCWReauthorizationEventRequest) {
    try {
        val result = chatRepository.hitReauthorizationEventRequestAPI(message)
        withContext(Dispatchers.Main) {
            _reauthorizationEventResponse.value = result
        }
    } catch (e: Exception) {
        // The failure is published as the response on the main thread.
        withContext(Dispatchers.Main) {
            _reauthorizationEventResponse.value = NCWState.Error(e.message ?: e.toString())
        }
    }
}
