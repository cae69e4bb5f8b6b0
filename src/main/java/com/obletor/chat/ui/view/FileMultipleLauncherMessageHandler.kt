/*
 * Callback that passes its message string to showLimitExceedPopup unchanged.
 */
package com.obletor.chat.ui.view

private val NCWBaseActivity.FileMultipleLauncherMessageHandler: (String) -> Unit
    get() = { message: String ->
        showLimitExceedPopup(message)
    }
