/*
 * Consumes raw JSON strings from a message flow and turns each into a rendered chat message. Each
 * string is first offered to the activity's cross-device handler. It is then parsed with Gson,
 * filtered for turns already rendered, used to update the shared auth-triggered and disable-input
 * flags, and recorded in completedTurnKeys. Finally it is published to the event reporter and
 * passed to renderTheNormalMessage. All state lives on the activity and in NCWThemeUtils; the
 * collector holds none of its own.
 */
package com.obletor.chat.ui.view

import com.google.gson.Gson
import com.obletor.chat.model.messages.NCWGenericChannelResponse
import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageCollector(private val activity: NCWChatActivity) : FlowCollector<String> {
    /**
     * Any exception from parsing or from the later steps is caught and logged with the raw JSON,
     * so a bad message is dropped without ending collection.
     */
    override suspend fun emit(value: String) {
        try {
            NCWAppUtils.printFullLog("JSON awsMessageFlow", value)

            // Runs before parsing, so a message the activity claims never reaches turn tracking,
            // event reporting or rendering.
            if (activity.tryHandleCrossDeviceMessage(value)) {
                NCWLogEngine.logError("AWSMessageFlow", "=== Cross-device message handled ===")
                return
            }

            val response = Gson().fromJson(value, NCWGenericChannelResponse::class.java)
            if (response != null) {

                // Log incoming message details while the activity is in the background
                if (activity.isPushNotificationEnabled && !activity.isActivityInForeground()) {
                    NCWLogEngine.logDebugContext("Message type: " + response.triggerType, tag = "NCWChatActivity")
                    NCWLogEngine.logDebugContext("Message content: $value", tag = "NCWChatActivity")
                    val messageFrom =
                        when (NCWAppUtils.ownerType) {
                            "AGENT" -> "Human Agent"
                            "BOT" -> "Bot"
                            else -> "Unknown"
                        }
                    NCWLogEngine.logInfo("NCWChatActivity", "Message from: $messageFrom")
                }

                // Trigger reauthorization if required
                if (response.eventObject != null) {
                    activity.triggerReauthorizationEventIfReq(response.eventObject, activity.conversationID)
                }

                NCWLogEngine.logDebugContext(
                    "LABEL: " + response.requestPayload?.messagePayload?.label,
                    tag = "AWSMessageFlow"
                )
                val label = response.requestPayload?.messagePayload?.label
                // A missing (null) label counts as a system label here, so such messages are never
                // treated as duplicates.
                val systemLabels = setOf(
                    "PROACTIVE_GREETING",
                    "SKIP",
                    "back to bot",
                    "BACK_TO_BOT_SYSTEM_EVENT",
                    "End_Chat",
                    "successful_reauth",
                    null
                )
                val messageId = response.requestPayload?.messagePayload?.messageId
                val chunkIndex = response.customPayload?.CHUNK_INDEX
                val chunkStatus = response.customPayload?.CHUNK_STATUS
                // For example, requestId r1 and messageId m9 give r1|m9; a null part is written as
                // the text null.
                val turnKey = "${response.requestId}|${messageId}"

                // A message is dropped only when all of these hold: no auth flow is pending, the
                // label is not a system label, there is no END_CHAT custom field, the id is known
                // and lastSentMessageId is set, and the turn key is already complete. A message
                // whose id equals lastSentMessageId is never dropped.
                if (!NCWThemeUtils.triggeredByAuth
                    && label !in systemLabels
                ) {
                    val lastSentMessageId = NCWThemeUtils.lastSentMessageId
                    // Check if current message is marked as End_Chat
                    val isCurrentMessageEndChat = response.customFields?.any { customField ->
                        customField.name == "End_Chat".uppercase()
                    } ?: false
                    // Drop a turn that has already been rendered to completion
                    if (!isCurrentMessageEndChat && messageId != null &&
                        messageId != lastSentMessageId &&
                        lastSentMessageId != null && activity.completedTurnKeys.contains(turnKey)
                    )
                    {
                        NCWLogEngine.logDebugContext(
                            "DROP duplicate turn $turnKey (label=$label, chunk=$chunkIndex/$chunkStatus) — already rendered to completion",
                            tag = activity.msgFlowTag
                        )
                        return
                    }
                }
                // A chunked turn is complete when CHUNK_STATUS is SUCCESS or the
                // response is flagged as the aggregated chunk response.
                val isChunkAggregatedResponse = response.customPayload?.CHUNK_STATUS
                    .equals("SUCCESS", ignoreCase = true) ||
                    response.customPayload?.IS_CHUNK_AGGREGATED_RESPONSE == true

                // Check if disableInputField is received before response
                if (NCWThemeUtils.triggeredByAuth) {
                    val disableField = response.customFields?.find {
                        it.name.equals("DISABLE_CHAT_INPUT", ignoreCase = true) ||
                        it.name.equals("DISABLE_INPUT_FIELD", ignoreCase = true)
                    }
                    if (disableField != null) {
                        activity.disableChatInputReceived = true
                    }
                }

                // Clear the auth-triggered state once a complete response with a request id arrives
                if (NCWThemeUtils.triggeredByAuth
                    && response.triggerType == "RESPONSE"
                    && isChunkAggregatedResponse
                ) {
                    val requestId = response.requestId
                    // A complete response without a request id leaves the auth state in place, so
                    // the duplicate check stays bypassed until one with an id arrives.
                    if (!requestId.isNullOrBlank()) {
                        NCWThemeUtils.triggeredByAuth = false

                        // Reset the deferred disable-input flag
                        if (activity.disableChatInputReceived) {
                            activity.disableChatInputReceived = false
                        }
                    }
                }


                // Mark the turn as rendered when chunk stream is done
                if (response.triggerType == "RESPONSE" && messageId != null && (isChunkAggregatedResponse || chunkIndex == null)) {
                    activity.completedTurnKeys.add(turnKey)

                    // Avoid unbounded growth
                    if (activity.completedTurnKeys.size > 50) activity.completedTurnKeys.iterator()
                        .let { it.next(); it.remove() }
                }

                NCWEventReporter.publishConversationResponseReceived(response.ownerType, value)

                activity.renderTheNormalMessage(response)

                NCWLogEngine.logError("AWSMessageFlow","=== End AWS Message Processing ===")
            } else {
                NCWLogEngine.logError("AWSMessageFlow","Response is null after parsing")
            }
        } catch (e: Exception) {
            NCWLogEngine.logError("ParsingError - Raw JSON:",value)
            NCWLogEngine.logError("ParsingError - Exception:", e.localizedMessage)
        }
    }
}
