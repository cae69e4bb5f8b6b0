/*
 * Callback that passes its message string to showLimitExceedPopup unchanged.
 */
package com.obletor.chat.ui.view

internal val NCWBaseActivity.FileMultipleLauncherMessageHandler: (String) -> Unit
    get() = { message: String ->
        showLimitExceedPopup(message)
    }
