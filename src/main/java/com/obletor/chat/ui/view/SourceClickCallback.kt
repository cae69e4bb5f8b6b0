/*
 * Forwards a tapped source to the response holder's action callback, ignoring taps that deliver a
 * null source.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.messages.MultipleSourceDetail

internal class SourceClickCallback(
    private val holder: NCWChatAdapter.ResponseViewHolder
) : (MultipleSourceDetail?) -> Unit {

    override fun invoke(source: MultipleSourceDetail?) {
        source?.let {
            holder.chatActionCallback.onSourceClicked(it)
        }
    }
}
