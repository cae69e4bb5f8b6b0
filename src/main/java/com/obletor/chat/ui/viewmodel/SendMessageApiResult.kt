/*
 * Stores every send outcome in shared state and reports a user-message-sent event only when the
 * send succeeded.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.utils.NCWEventReporter

internal fun NCWChatViewModel.sendMessageApiResult(
    result: NCWState<NCWSendMessageResponse>,
    payload: NCWWebhookPayload
) {
    _sendMessage.value = result
    if (result is NCWState.Success) {
        NCWEventReporter.publishUserMessageSent(payload)
    }
}
