/*
 * Handles the outcome of a form bottom sheet tied to one message. On submit, it records the label
 * as a local message and sends a payload to the bot. On close, it sends a web view close event
 * instead. Either way, the sheet is dropped from the activity's open-sheet tracking.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.NCWMessage

internal class BottomSheetResultHandler(
    private val activity: NCWChatActivity,
    private val messageId: String,
    private val cleanUrl: String,
    private val message: NCWMessage
) : (FormResult) -> Unit {

    override fun invoke(result: FormResult) {
        when (result) {

            is FormResult.Submitted -> {
                activity.handleBottomSheetEvent(true, messageId)

                val payload = activity.createPayload(
                    result.eventPayload,
                    result.label,
                    messageIds = listOf(messageId)
                )

                activity.chatViewModel.sendMessage(
                    result.label,
                    System.currentTimeMillis()
                )

                activity.sendMessageToBot(payload)
            }

            is FormResult.Closed -> {
                activity.handleBottomSheetEvent(false, messageId)
                activity.sendWebViewCloseEvent(cleanUrl, message.requestID)
            }
        }

        // Runs for both outcomes; the active id is cleared only if it still points to this sheet,
        // so a newer sheet stays tracked.
        activity.openFormSheets.remove(messageId)
        if (activity.activeFormSheetMessageId == messageId) {
            activity.activeFormSheetMessageId = null
        }
    }
}
