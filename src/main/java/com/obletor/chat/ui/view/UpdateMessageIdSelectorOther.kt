/*
 * Returns the payload's messageId of a message, or null if the payload is missing.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

internal object UpdateMessageIdSelectorOther : (NCWMessage) -> String? {
    override fun invoke(msg: NCWMessage): String? =
        msg.messagePayload?.messageId
}
