/*
 * Returns the payload messageId, or null without a payload, for appended messages.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

internal val OptimizedTailMessageIdSelector = { msg: NCWMessage -> msg.messagePayload?.messageId }
