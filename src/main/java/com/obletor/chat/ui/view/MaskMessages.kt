/*
 * Builds a new list of the same size and order, passing each message through
 * NCWMaskingUtil.applyMaskingIfNeeded with the activity's themeData.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage
import com.obletor.chat.utils.security.NCWMaskingUtil

/**
 * Returns [messages] with masking applied according to the current theme data.
 */
internal suspend fun NCWBaseActivity.maskMessages(
    messages: List<NCWMessage>
): List<NCWMessage> {
    val messageCount = messages.size
    // Presized to the input count, so an empty input yields an empty list.
    return java.util.ArrayList<NCWMessage>(messageCount).apply {
        for (index in 0 until messageCount) {
            val message = messages[index]
            add(NCWMaskingUtil.applyMaskingIfNeeded(message, themeData))
        }
    }
}
