/*
 * Returns a message's payload messageId, or null when there is no payload.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

internal val OptimizedMessageIdSelector = { msg: NCWMessage -> msg.messagePayload?.messageId }
