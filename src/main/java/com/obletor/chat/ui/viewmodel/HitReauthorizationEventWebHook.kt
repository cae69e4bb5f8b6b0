/*
 * Sends a reauthorization event request through the repository and publishes the response by
 * assigning it to _reauthorizationEventResponse.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.custom_event.NCWReauthorizationEventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.hitReauthorizationEventWebHook(message: NCWReauthorizationEventRequest) {
    try {
        val result = chatRepository.hitReauthorizationEventRequestAPI(message)
        withContext(Dispatchers.Main) {
            // The value is set only after a successful call, so a failure leaves the previous
            // value unchanged.
            _reauthorizationEventResponse.value = result
        }
    } catch (e: Exception) {
        // The failure is switched to the main thread but otherwise ignored.
        withContext(Dispatchers.Main) {
        }
    }
}
