/*
 * Selects a message's payload messageId, yielding null when messagePayload is null.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

private val PillsMessageIdSelector = { message: NCWMessage -> message.messagePayload?.messageId }
