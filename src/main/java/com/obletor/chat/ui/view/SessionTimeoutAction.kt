/*
 * Runs when the session times out. It stops the idle survey and marks the session expired. It then
 * shows a timeout notice whose title, message and button text come from localized theme data, each
 * falling back to a bundled string resource when missing.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.R
import com.obletor.chat.utils.NCWThemeUtils

internal class SessionTimeoutAction(
    private val activity: NCWChatActivity
) : () -> Unit {

    override fun invoke() {
        activity.stopIdleSurvey()
        activity.isEventSessionExpire = true

        val title = NCWThemeUtils.themeData?.otherlocalized?.sessionTimeout
            ?: activity.getString(R.string.session_timeout)

        val message = NCWThemeUtils.themeData?.otherlocalized?.yourSessionHasExpiredDueToInactivity
            ?: activity.getString(R.string.your_session_has_expired_due_to_inactivity)

        val button = NCWThemeUtils.themeData?.otherlocalized?.okay
            ?: activity.getString(R.string.okay)

        activity.handleSessionTimeout(title, message, button, "session")
    }
}
