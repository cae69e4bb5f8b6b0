package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

/**
 * Extracts the payload messageId from a message, or null if absent.
 */
internal val CrossDeviceMessageIdSelector = { it: NCWMessage -> it.messagePayload?.messageId }
