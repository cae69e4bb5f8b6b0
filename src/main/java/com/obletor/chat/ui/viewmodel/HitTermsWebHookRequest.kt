/*
 * Runs the terms webhook call through the repository, then switches to the main dispatcher to hand
 * the view model either the result or any exception thrown.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.NCWRestartChatRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.hitTermsWebHookRequest(request: NCWRestartChatRequest) {
    try {
        val result = chatRepository.hitTermsRequestAPI(request)
        withContext(Dispatchers.Main) { hitTermsWebHookResult(result) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { hitTermsWebHookError(e) }
    }
}
