/*
 * A no-argument function object that only delegates to checkAndReconnect on the activity.
 */
package com.obletor.chat.ui.view

/** Kick off the activity's reconnection flow. */
internal class ReconnectAction(
    private val activity: NCWChatActivity
) : () -> Unit {
    override fun invoke() {
        activity.checkAndReconnect()
    }
}
