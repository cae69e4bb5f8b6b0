/*
 * Streams a batch of messages into NCWChatActivity. Text messages are fed chunk by chunk through
 * the adapter, and other messages are appended and inserted one row at a time. After the batch it
 * publishes to MQTT, re-enables the UI, and can announce the received messages. It then renders
 * the response's events and custom fields and ends the streaming state. A cancelled scope stops
 * the batch midway and skips all of these closing steps.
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

internal class OptimizedMessageListUpdater(
    private val uniqueMessages: List<NCWMessage>,
    private val chatActivity: NCWChatActivity,
    private val response: NCWGenericChannelResponse,
    /** The messages are chunks of an answer still streaming in: their rows stay open for the next one. */
    private val isTurnOpen: Boolean = false
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Messages are processed in list order, and each text message finishes streaming before
        // the next message starts.
        uniqueMessages.forEach { newChatMessage ->
            if (newChatMessage.type == MessageType.TEXT) {
                newChatMessage.message?.let { fullText ->
                    val chunkSize = NCWThemeUtils.themeData?.streamOnChatWidget?.chunkSize ?: 8
                    // A later chunk of a streamed answer streams on from the text its row shows.
                    val shown = chatActivity.messageList.lastOrNull { it.requestID == newChatMessage.requestID &&
                        it.messageID == newChatMessage.messageID }?.message?.takeIf { fullText.startsWith(it) }.orEmpty()
                    val wordChunks = NCWMessageUtils.splitIntoChunks(fullText, chunkSize)
                        .filter { it.length > shown.length }.ifEmpty { listOf(fullText) }
                    for ((index, chunk) in wordChunks.withIndex()) {
                        // Stop streaming (and skip the final UI updates) once the scope is cancelled
                        if (!scope.isActive) return
                        // Only the text differs from the original; all other fields are copied.
                        val msgCopy = newChatMessage.copy(message = chunk)
                        val isLastChunk = index == wordChunks.lastIndex && !isTurnOpen
                        // Read aloud as it streams: each step adds its new words.
                        chatActivity.voiceManager?.onNewPartialText(
                            chunk.substring(wordChunks.getOrNull(index - 1)?.length ?: shown.length), isLastChunk
                        )
                        chatActivity.messageAdapter.updateOrAppendMessage(
                            msg = msgCopy,
                            isLastChunk = isLastChunk,
                            streamDelay = 100,
                            )
                        // Scrolls only when shouldAutoScroll agrees, whereas the non-text branch
                        // always calls the scroll helper.
                        if (chatActivity.shouldAutoScroll()) {
                            scrollToLastOrTargetMessage(
                                recyclerView = chatActivity.chatRecyclerView,
                                messageList = chatActivity.messageList,
                                messageIdSelector = OptimizedMessageIdSelector,
                                lastSentId = NCWThemeUtils.lastSentMessageId,
                                isFromThumbFeedBack = chatActivity.isFromThumbFeedBack,
                                isUserScrolled = chatActivity.isUserScrolled,
                            )
                        }
                        // 300 ms between chunks, so 4 chunks take at least 1.2 s.
                        delay(300)
                    }
                }
            } else {
                chatActivity.messageList.add(newChatMessage)
                // add appends at the end, so the new row's position is size minus one: for
                // example, 6 items after adding gives index 5.
                val insertIndex = chatActivity.messageList.size - 1
                // Notifies a single insertion instead of rebinding the whole list.
                chatActivity.messageAdapter.notifyItemInserted(insertIndex)
                scrollToLastOrTargetMessage(
                    recyclerView = chatActivity.chatRecyclerView,
                    messageList = chatActivity.messageList,
                    messageIdSelector = OptimizedTailMessageIdSelector,
                    lastSentId = NCWThemeUtils.lastSentMessageId,
                    isFromThumbFeedBack = chatActivity.isFromThumbFeedBack,
                    isUserScrolled = chatActivity.isUserScrolled,
                )
            }
        }
        chatActivity.publishTempDisableToMqtt()
        chatActivity.setUIState(true)

        // The announcement is skipped for paged history loads and for restarted chats.
        if (!chatActivity.isFromPagingAPicall && !chatActivity.isRestartChat) {
            // Leaves out messages whose sender is INDICATOR. If only those remain, nothing is
            // announced, and the timestamp passed is that of the first remaining message.
            val result = uniqueMessages.filter { it.sender != "INDICATOR" }
            if (result.isNotEmpty()) {
                chatActivity.announcementHelper.announceMessageReceived(result, result.first().timestamp)
            }
        }
        chatActivity.renderEventAndCustomFields(response, isShowCompositeVisible = true)
        chatActivity.setStreamingText(false)
    }
}
