/*
 * Callable object for accepted terms. It records the acceptance event and marks terms accepted. It
 * then asks showMediumPriorityAlertIfActive to take over, and only when that returns false does it
 * go straight to proceedBasedOnJwtToken with the same activity, token and callback.
 */
package com.obletor.chat.ui.init

import androidx.fragment.app.FragmentActivity

import com.obletor.chat.utils.analyticsManager.NCWEventTracker
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

internal class TermsAcceptedAction(
    private val activity: FragmentActivity,
    private val jwtToken: String,
    private val callback: NCWLaunchCallback?
) : () -> Unit {
    override fun invoke() {
        NCWEventTracker.trackEvent("TERMS_AND_CONDITION_ACCEPTED")
        NCWChatSdk.setTermsAccepted(true)
        if (!NCWChatSdk.showMediumPriorityAlertIfActive(
                activity = activity,
                jwtToken = jwtToken,
                callback = callback
            )
        ) {
            NCWChatSdk.proceedBasedOnJwtToken(
                activity = activity,
                jwtToken = jwtToken,
                callback = callback
            )
        }
    }
}
