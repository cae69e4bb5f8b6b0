/*
 * Sends an email transcript request through chatRepository, then passes the result to
 * handleTranscriptResult on the main thread; exceptions skip that handler entirely.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.transcript.NCWEmailRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.sendTranscriptWork(payload: NCWEmailRequest) {
    try {
        val result = chatRepository.sendTranscript(payload)
        withContext(Dispatchers.Main) { handleTranscriptResult(result) }
    } catch (e: Exception) {
        // Failures are only switched back to the main thread, nothing else is done with them
        withContext(Dispatchers.Main) { }
    }
}
