/*
 * Writes the transcript outcome into the same state that message sends use.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState

internal fun NCWChatViewModel.sendTranscriptResult(result: NCWState<NCWSendMessageResponse>) {
    _sendMessage.value = result
}
