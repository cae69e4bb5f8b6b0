/*
 * Sends a tapped link URL to the response holder's hyperlink click handler.
 */
package com.obletor.chat.ui.view

internal class ResponseLinkCallback1(
    private val holder: NCWChatAdapter.ResponseViewHolder
) : (String) -> Unit {
    override fun invoke(url: String) {
        holder.chatActionCallback.handleHyperlinkClick(url)
    }
}
