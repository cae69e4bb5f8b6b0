/*
 * Single-message callback that hands its text to the activity's limit-exceeded popup.
 */
package com.obletor.chat.ui.view

internal class VideoLauncherLimitExceedAlt(private val activity: NCWChatActivity) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.showLimitExceedPopup(message)
    }
}
