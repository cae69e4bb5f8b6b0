/*
 * Maps a message to its payload's messageId, or null without payload.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

private val MessageIdSelector = { it: NCWMessage -> it.messagePayload?.messageId }
