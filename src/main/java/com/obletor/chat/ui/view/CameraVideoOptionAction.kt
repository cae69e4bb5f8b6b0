/*
 * Callback that shows the activity's camera or video option when invoked.
 */
package com.obletor.chat.ui.view

internal class CameraVideoOptionAction(
    private val activity: NCWChatActivity
) : () -> Unit {

    override fun invoke() {
        activity.showCameraVideoOption()
    }
}
