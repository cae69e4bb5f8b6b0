/*
 * Scrolls the message list after new messages: the message the user last sent snaps to the top so
 * the reply shows below it; without one the list glides to its end. Nothing moves while the user
 * has scrolled away or after a thumbs feedback.
 */
package com.obletor.chat.utils

import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.ui.view.BottomSmoothScroller
import com.obletor.chat.ui.view.StartSnapSmoothScroller

internal fun scrollToLastOrTargetMessage(
    recyclerView: RecyclerView,
    messageList: List<NCWMessage>,
    messageIdSelector: (NCWMessage) -> String?,
    lastSentId: String?,
    isFromThumbFeedBack: Boolean,
    isUserScrolled: Boolean
) {
    if (isFromThumbFeedBack || isUserScrolled || messageList.isEmpty()) return
    val layoutManager = recyclerView.layoutManager ?: return
    val targetIndex = lastSentId?.let { id -> messageList.indexOfLast { messageIdSelector(it) == id } } ?: -1
    val scroller = if (targetIndex >= 0) {
        StartSnapSmoothScroller(recyclerView.context).apply { targetPosition = targetIndex }
    } else {
        BottomSmoothScroller(recyclerView.context).apply { targetPosition = messageList.lastIndex }
    }
    layoutManager.startSmoothScroll(scroller)
}
