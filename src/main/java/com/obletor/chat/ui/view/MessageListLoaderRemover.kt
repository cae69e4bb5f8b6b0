/*
 * Waits out whatever is left of a minimum loader display time, then removes the loader unless it
 * has already been closed.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Removes the loader once the remaining part of the minimum display time has passed.
 */
internal class MessageListLoaderRemover(
    private val minTime: Long,
    private val elapsedTime: Long,
    private val chatActivity: NCWChatActivity,
    private val newMessages: List<NCWMessage>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // For example, minTime 1500 and elapsedTime 400 give 1100 ms.
        val remainingTime = minTime - elapsedTime

        // A zero or negative remainder makes kotlinx delay return at once.
        delay(remainingTime)

        // Checked after the wait, because the loader may have been closed during it.
        if (!chatActivity.isLoaderActive) return // Already closed
        chatActivity.safelyRemoveLoader(newMessages)
    }
}
