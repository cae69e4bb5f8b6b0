/*
 * Maps a message to its payload's messageId, or null without a payload.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

internal object UpdateMessageIdSelector : (NCWMessage) -> String? {
    override fun invoke(msg: NCWMessage): String? =
        msg.messagePayload?.messageId
}
