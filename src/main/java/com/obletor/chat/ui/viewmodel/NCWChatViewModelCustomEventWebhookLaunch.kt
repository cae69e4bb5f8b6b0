/*
 * Sends a custom event request through the repository's webhook call on the IO dispatcher and
 * publishes the response to _customEventResponse on the main thread.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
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
                _customEventResponse.value = response
            }
        } catch (e: Exception) {
            // The error is published as the response
            withContext(Dispatchers.Main) {
                _customEventResponse.value = NCWState.Error(e.message ?: e.toString())
            }
        }
    }

}
