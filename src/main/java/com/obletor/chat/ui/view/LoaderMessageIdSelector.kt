/*
 * Picks a message's payload messageId, or null when the payload is absent.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

internal object LoaderMessageIdSelector : (NCWMessage) -> String? {
    override fun invoke(msg: NCWMessage): String? =
        msg.messagePayload?.messageId
}
