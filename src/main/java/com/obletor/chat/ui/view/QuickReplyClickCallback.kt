/*
 * Reports a tapped quick reply option, which may be null, to the holder's action callback along
 * with the holder's current adapter position.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.messages.NCWQuickReplyOption

internal class QuickReplyClickCallback(
    private val holder: NCWChatAdapter.HtmlWebViewHolder
) : (NCWQuickReplyOption?) -> Unit {

    override fun invoke(option: NCWQuickReplyOption?) {
        holder.chatActionCallback.onQuickReply(option, holder.adapterPosition)
    }
}
