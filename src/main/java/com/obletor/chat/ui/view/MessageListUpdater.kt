/*
 * Plays a batch of incoming chat messages into NCWChatActivity one after another and then restores
 * the input UI. Non-text messages are appended whole, and the list is scrolled to them. Text
 * messages are streamed as successive chunks through the adapter, with a pause between each. Every
 * step reads or changes shared state on the activity. The three closing calls run only after the
 * whole batch has been handled.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.NCWGenericChannelResponse
import com.obletor.chat.utils.NCWMessageUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.scrollToLastOrTargetMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MessageListUpdater(
    private val newMessages: List<NCWMessage>,
    private val chatActivity: NCWChatActivity,
    private val response: NCWGenericChannelResponse
) {
    /**
     * Suspends for the whole batch. Messages are handled strictly in list order, so a long text
     * message delays every message after it.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        newMessages.forEach { newChatMessage ->
            if (newChatMessage.type != MessageType.TEXT) {
                // Appends to the end of the activity's list, and notifyDataSetChanged then rebinds
                // every row, not just the new one.
                chatActivity.messageList.add(newChatMessage)
                chatActivity.messageAdapter.notifyDataSetChanged()
                scrollToLastOrTargetMessage(
                    recyclerView = chatActivity.chatRecyclerView,
                    messageList = chatActivity.messageList,
                    messageIdSelector = { it.messagePayload?.messageId },
                    lastSentId = NCWThemeUtils.lastSentMessageId,
                    isFromThumbFeedBack = chatActivity.isFromThumbFeedBack,
                    isUserScrolled = chatActivity.isUserScrolled
                )
                // Waits 100 ms after each non-text message before the next message is handled.
                delay(100)
            } else {
                // A text message whose message is null produces no update and is passed over.
                newChatMessage.message?.let { fullText ->
                    val chunkSize = NCWThemeUtils.themeData?.streamOnChatWidget?.chunkSize ?: 8
                    val wordChunks = NCWMessageUtils.splitIntoChunks(fullText, chunkSize)
                    for ((index, chunk) in wordChunks.withIndex()) {
                        // Stop streaming (and skip the final UI updates) once the scope is cancelled
                        if (!scope.isActive) return
                        // Each chunk keeps every other field of the original message and replaces
                        // only its text.
                        val msgCopy = newChatMessage.copy(message = chunk)
                        chatActivity.messageAdapter.updateOrAppendMessage(
                            msg = msgCopy,
                            isLastChunk = index == wordChunks.lastIndex,
                            streamDelay = 100,
                        )
                        // Unlike the non-text branch, scrolling here depends on shouldAutoScroll,
                        // so a reader scrolled away is not pulled down on each chunk.
                        if (chatActivity.shouldAutoScroll()) {
                            scrollToLastOrTargetMessage(
                                recyclerView = chatActivity.chatRecyclerView,
                                messageList = chatActivity.messageList,
                                messageIdSelector = { it.messagePayload?.messageId },
                                lastSentId = NCWThemeUtils.lastSentMessageId,
                                isFromThumbFeedBack = chatActivity.isFromThumbFeedBack,
                                isUserScrolled = chatActivity.isUserScrolled,
                            )
                        }
                        // 300 ms between chunks: for example, a text split into 5 chunks takes at
                        // least 1.5 s to stream.
                        delay(300)
                    }
                }
            }
        }
        // Reached only if no chunk loop returned early, so a cancelled stream leaves these three
        // calls undone.
        chatActivity.setUIState(true)
        chatActivity.renderEventAndCustomFields(response, isShowCompositeVisible = true)
        chatActivity.setStreamingText(false)
    }
}
