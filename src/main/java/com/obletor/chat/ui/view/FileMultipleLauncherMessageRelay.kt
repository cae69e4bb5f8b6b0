/*
 * Callback that forwards an error string to showLimitExceedPopup on the activity.
 */
package com.obletor.chat.ui.view

private val NCWBaseActivity.FileMultipleLauncherMessageRelay: (String) -> Unit
    get() = { errorMessage: String ->
        showLimitExceedPopup(errorMessage)
    }
