package com.obletor.chat.ui.init

import android.content.Context

/**
 * Captures a context so the chat activity can be opened later from a callback.
 */
internal class StartChatAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        NCWChatSdk.startChatActivity(context)
    }
}
