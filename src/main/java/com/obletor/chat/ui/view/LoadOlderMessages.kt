/*
 * Fetches an older history page when one exists, or else clears the loading-more flag.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWHistoryRequestMode

internal fun loadOlderMessages(activity: NCWChatActivity) {

    // A remaining timestamp before the data end, or a previous conversation id, allows paging.
    val canLoadMore = (activity.historyTimestamp != null && !activity.isHistoryDataEnd) ||
            !activity.previousConversationId.isNullOrBlank()

    if (canLoadMore) {
        activity.pagingInputAllowed = true
        activity.getChatHistory(NCWHistoryRequestMode.PAGING)
    } else {
        activity.isLoadingMore = false
    }
}
