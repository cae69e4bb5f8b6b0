/*
 * Looks up the payload messageId of a message, or null without payload.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

private val PillsMessageIdLookup = { it: NCWMessage -> it.messagePayload?.messageId }
