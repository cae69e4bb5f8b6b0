/*
 * Decides what follows a history load. The first empty page that has an unused previous
 * conversation id triggers one extra PAGING request, marked as a paging load through
 * isFromPagingAPicall and isLoadingMore.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWChatHistoryResult
import com.obletor.chat.model.NCWHistoryRequestMode

/**
 * When the history response carries no messages, a previous conversation id
 * is available and unused, and no automatic call has been made yet, request
 * a page of history. Otherwise fall back to the recycler-full pagination check.
 */
internal suspend fun NCWChatActivity.handleEmptyHistoryResponse(
    response: NCWChatHistoryResult
) {
    val noMessages = (response.data.responses?.size ?: 0) == 0
    val canAutoCallPrevious =
        noMessages &&
            !previousConversationId.isNullOrBlank() &&
            !hasUsedPreviousConversationId &&
            !hasAutoCalledForEmptyResponse

    if (canAutoCallPrevious) {
        hasAutoCalledForEmptyResponse = true
        isFromPagingAPicall = true
        isLoadingMore = true
        getChatHistory(NCWHistoryRequestMode.PAGING)
    } else {
        handleRecyclerPaginationIfNotFull(response)
    }
    // Paging input is disallowed on both paths once the response has been handled.
    pagingInputAllowed = false
}
