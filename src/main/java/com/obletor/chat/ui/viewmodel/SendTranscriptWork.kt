/*
 * Sends an email transcript request through chatRepository, then passes the result to
 * handleTranscriptResult on the main thread; an exception goes to sendTranscriptError there.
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
        withContext(Dispatchers.Main) { sendTranscriptError(e) }
    }
}
