/*
 * Writes the conversation id state straight to its holder, on whichever thread the caller uses.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState

/** Publishes the conversation ID state to the UI. */
internal fun NCWChatViewModel.publishConversationId(conversationId: NCWState<*>) {
    _getConversationId.value = conversationId
}
