/*
 * Holds a ready-made error message until the action runs, then passes it to the launch callback.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

internal class LaunchErrorAction(
    private val callback: NCWLaunchCallback?,
    private val errorMsg: String
) : () -> Unit {
    override fun invoke() {
        // Does nothing if no callback was given.
        callback?.onError(errorMsg)
    }
}
