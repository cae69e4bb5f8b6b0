/*
 * Acts as a plain Boolean callback, so the latest call always overwrites activity.isUserScrolled.
 */
package com.obletor.chat.ui.view

/** Records whether the user has manually scrolled the chat recycler. */
internal class UserScrollListener(
    private val activity: NCWChatActivity
) : (Boolean) -> Unit {
    override fun invoke(userHasScrolled: Boolean) {
        activity.isUserScrolled = userHasScrolled
    }
}
