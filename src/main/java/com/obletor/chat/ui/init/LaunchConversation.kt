/*
 * Opens the chat screen for the bot. It first reuses a conversation ID already stored through
 * NCWThemeUtils. Otherwise it fetches an ID from NCWChatRepository and stores it before launching.
 * Every failure is logged, reported with trackLaunchError and passed to the optional callback's
 * onError: an Error state, any other non-Success state, or an exception. On success the callback
 * is never called.
 */
package com.obletor.chat.ui.init

import android.content.Context
import com.obletor.chat.VoiceEngine.ErrorMessageAppender
import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogEvent
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogger
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

internal suspend fun launchConversation(context: Context, callback: NCWLaunchCallback?) {
    try {
        // A null or blank stored ID falls through to the network request below.
        val existingConvId = NCWThemeUtils.getConversationID(context)

        // Reuse a stored conversation instead of requesting a new one.
        if (!existingConvId.isNullOrBlank()) {
            // The menu override is applied before the activity starts, in the same order as the
            // Success branch below.
            NCWThemeUtils.applyInitialMenuOverride(NCWChatSdk.initialMenuOverride)
            NCWChatSdk.postOnMain { NCWChatSdk.startChatActivity(context) }
            return
        }

        // A new repository is built on each call, and the payload carries only the bot reference
        // ID.
        val result = NCWChatRepository(context).getConversationId(
            NCWGetConversationPayload(NCWChatSdk.botRefId, null),
            false
        )

        when (result) {
            is NCWState.Success -> {
                // The ID is stored before the activity starts, so a later launch takes the reuse
                // branch above.
                NCWThemeUtils.setConversationID(context, result.data.conversationID)
                NCWThemeUtils.applyInitialMenuOverride(NCWChatSdk.initialMenuOverride)
                NCWChatSdk.postOnMain { NCWChatSdk.startChatActivity(context) }
            }
            is NCWState.Error -> {
                val errorMessage = "Failed to initialize conversation: ${result.message}"
                NCWLogEngine.logError("", errorMessage)
                NCWDatadogLogger.log(NCWDatadogLogEvent.error(errorMessage))
                NCWChatSdk.trackLaunchError("api/v1/getConversationId", errorMessage)
                NCWChatSdk.postOnMain { callback?.onError(errorMessage) }
            }
            else -> {
                val errorMessage = "Unexpected error initializing conversation."
                NCWLogEngine.logError("", errorMessage)
                NCWDatadogLogger.log(NCWDatadogLogEvent.error(errorMessage))
                NCWChatSdk.trackLaunchError("api/v1/getConversationId", errorMessage)
                NCWChatSdk.postOnMain { callback?.onError(errorMessage) }
            }
        }
    } catch (e: Exception) {
        // This catch receives exceptions from reading the stored ID and from the request.
        // ErrorMessageAppender builds the message from e and the fixed prefix.
        val errorMessage = ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error checking conversation state: "))
        NCWLogEngine.logError("", errorMessage, e)
        NCWChatSdk.trackLaunchError("api/v1/getConversationId", errorMessage)
        // With a null callback the failure is only logged and tracked.
        NCWChatSdk.postOnMain { callback?.onError(errorMessage) }
    }
}
