/*
 * Lets the activity's session-timeout dialog be passed wherever a two-String function is expected,
 * using the okay label and view type limit.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.R

internal class VideoLauncherCallback(
    private val chatActivity: NCWChatActivity
) : Function2<String, String, Unit> {
    override fun invoke(message: String, description: String) {
        chatActivity.handleSessionTimeout(
            title = message, description = description, acceptTxt = chatActivity.getString(R.string.okay), viewType = "limit"
        )
    }
}
