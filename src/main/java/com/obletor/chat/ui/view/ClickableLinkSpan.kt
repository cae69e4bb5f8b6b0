/*
 * A text span that passes its URL to the pill holder's hyperlink handler when tapped and draws in
 * a fixed color.
 */
package com.obletor.chat.ui.view

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableLinkSpan(
    private val holder: NCWChatAdapter.PillViewHolder,
    private val url: String,
    private val linkColor: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
            holder.chatActionCallback.handleHyperlinkClick(url)
    }
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Set after the superclass styling so that linkColor replaces the default link color.
        ds.color = linkColor
    }
}
