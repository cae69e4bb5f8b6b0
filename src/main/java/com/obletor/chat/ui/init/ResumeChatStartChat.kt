/*
 * Wraps startChatActivity for the held context as a no-argument function.
 */
package com.obletor.chat.ui.init

import android.content.Context

internal class ResumeChatStartChat(private val context: Context) : () -> Unit {
    override fun invoke() {
        NCWChatSdk.startChatActivity(context)
    }
}
