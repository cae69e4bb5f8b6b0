/*
 * Callback object that forwards a limit-exceeded message to the activity's popup.
 */
package com.obletor.chat.ui.view

internal class VideoLauncherLimitExceed(private val activity: NCWChatActivity) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.showLimitExceedPopup(message)
    }
}
