/*
 * The callback is created enabled, so it intercepts every back press. The popup setting is read
 * from NCWChatSdk on each press, so a changed header configuration applies to the next one.
 */
package com.obletor.chat.ui.view

import androidx.activity.OnBackPressedCallback
import com.obletor.chat.ui.init.NCWChatSdk

/**
 * OnBackPressedCallback wiring back-press to either the back-button popup
 * or minimize-click, based on the SDK's header-configuration toggle.
 */
internal class BackPressCallback(
    private val activity: NCWChatActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (NCWChatSdk.updateHeaderConfiguration.resolvedIsBackPressPopupEnabled) {
            activity.backClicked()
        } else {
            activity.minimizeClicked()
        }
    }
}
