/*
 * Builds a callback that clears sign-in details and ends the chat. For "session" it also resets
 * the saved dismiss mode, conversation ID, proactive greetings and reauth flags, then ends with
 * SESSION_EXPIRE. For "logout" it ends with CHAT_END, and any other value does nothing.
 */
package com.obletor.chat.ui.view

import androidx.lifecycle.lifecycleScope
import com.obletor.chat.utils.NCWThemeUtils
import kotlinx.coroutines.launch

private fun NCWBaseActivity.SessionTimeoutAction(from: String): () -> Unit = {
    if (from == "session") {
        // The save runs in a coroutine, so it may finish after hitEndChatAPI starts.
        lifecycleScope.launch {
            appDataStore.saveDismissMode(null)
        }
        NCWThemeUtils.signInUserDetails = null
        NCWThemeUtils.setConversationID(this, null)
        themeData?.isProActiveGreetings = false
        resetBaseReauthFlags()
        hitEndChatAPI("SESSION_EXPIRE")
    } else if (from == "logout") {
        NCWThemeUtils.signInUserDetails = null
        hitEndChatAPI("CHAT_END")
    }
}
