/*
 * Callback that opens the chat activity's gallery when invoked.
 */
package com.obletor.chat.ui.view

internal class GalleryOptionAction(
    private val activity: NCWChatActivity
) : () -> Unit {

    override fun invoke() {
        activity.openGallery()
    }
}
