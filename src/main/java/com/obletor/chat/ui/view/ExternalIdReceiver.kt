/*
 * Stores a received external id on the activity, then refetches chat history.
 */
package com.obletor.chat.ui.view

internal class ExternalIdReceiver(
    private val activity: NCWChatActivity
) : (String) -> Unit {

    override fun invoke(exId: String) {
        activity.externalId = exId
        activity.getChatHistory()
    }
}
