/*
 * Callback that starts the chat activity's file-opening flow when invoked.
 */
package com.obletor.chat.ui.view

internal class FileOptionAction(
    private val activity: NCWChatActivity
) : () -> Unit {

    override fun invoke() {
        activity.openFile()
    }
}
