/*
 * When invoked, this function object continues the launch with the held JWT token through
 * proceedBasedOnJwtToken and then clears the medium-priority alert flag.
 */
package com.obletor.chat.ui.init

import androidx.fragment.app.FragmentActivity
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

internal class MediumPriorityAlertProceedCallback(
    private val activity: FragmentActivity,
    private val jwtToken: String,
    private val callback: NCWLaunchCallback?
) : () -> Unit {
    override fun invoke() {
        NCWChatSdk.proceedBasedOnJwtToken(activity, jwtToken, callback)
        NCWChatSdk.resetMediumPriorityAlertFlag()
    }
}
