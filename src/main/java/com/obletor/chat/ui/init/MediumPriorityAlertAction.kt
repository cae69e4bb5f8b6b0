/*
 * Callable object that resumes the JWT-based launch with its captured activity, token and
 * callback, then calls resetMediumPriorityAlertFlag.
 */
package com.obletor.chat.ui.init

import androidx.fragment.app.FragmentActivity

import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

internal class MediumPriorityAlertAction(
    private val activity: FragmentActivity,
    private val jwtToken: String,
    private val callback: NCWLaunchCallback?
) : () -> Unit {
    override fun invoke() {
        NCWChatSdk.proceedBasedOnJwtToken(activity, jwtToken, callback)
        NCWChatSdk.resetMediumPriorityAlertFlag()
    }
}
