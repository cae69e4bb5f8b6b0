/*
 * Holds a validation failure until the action runs, then reports it to the launch callback.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.utils.NCWErrorHandler
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

internal class ValidationErrorAction(
    private val callback: NCWLaunchCallback?,
    private val errorInfo: NCWErrorHandler.ErrorInfo
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the callback is null, and forwards only userMessage from the error
        // info.
        callback?.onError(errorInfo.userMessage)
    }
}
