/*
 * Sends a custom event request through the repository's webhook call on the IO dispatcher and
 * publishes the response to _customEventResponse on the main thread.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.custom_event.NCWCustomEventRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.customEventWebhookLaunch(message: NCWCustomEventRequest){
    // Move the execution off the UI thread
    withContext(Dispatchers.IO) {
        try {
            // Call the repository function
            val response = chatRepository.hitCustomEventRequestAPI(message)
            // Return the response on the main thread
            withContext(Dispatchers.Main) {
                // This is assigned only when the call succeeds, so the field keeps its previous
                // value when the call throws.
                _customEventResponse.value = response
            }
        } catch (e: Exception) {
            // The error is dropped
            withContext(Dispatchers.Main) {
            }
        }
    }

}
