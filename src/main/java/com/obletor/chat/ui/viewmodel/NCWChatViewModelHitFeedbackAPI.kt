/*
 * Submits feedback through the repository in the view model's coroutine scope, then stores the
 * result in the feedback response field for observers.
 */
package com.obletor.chat.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.feedback.feedbackrequest.NCWFeedbackRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun NCWChatViewModel.hitFeedbackAPI(message: NCWFeedbackRequest) {
    viewModelScope.launch {
        try {
            val result = chatRepository.hitFeedbackAPI(message)
            withContext(Dispatchers.Main) {
                _feedbackResponse.value = result
            }
        } catch (e: Exception) {
            // Any exception thrown by the repository call ends here and is reported as an error.
            withContext(Dispatchers.Main) {
                _feedbackResponse.value = NCWState.Error(e.message ?: e.toString())
            }
        }
    }
}
