/*
 * Two-argument callback that relays a session-timeout message and its description to the activity.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.R

internal class VideoLauncherSessionTimeout(private val activity: NCWChatActivity) : (String, String) -> Unit {
    override fun invoke(message: String, description: String) {
        val positiveText = activity.getString(R.string.okay)
        // Passes the localized okay string and the literal "limit" along with the caller's two
        // strings.
        activity.handleSessionTimeout(message, description, positiveText, "limit")
    }
}
