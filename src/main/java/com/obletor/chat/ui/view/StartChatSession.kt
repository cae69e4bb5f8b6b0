/*
 * Opens a chat session on the activity. It restores the stored conversation and external ids and
 * passes the bot and conversation ids to the voice manager when one exists. It then either resumes
 * the known conversation or loads the initial messages. Both paths report a chat-opened event.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.NCWPublicEventKeys

internal suspend fun startChatSession(activity: NCWChatActivity) {

    activity.conversationID = NCWThemeUtils.getConversationID(activity)
    activity.externalId = NCWThemeUtils.getExternalId(activity)

    activity.voiceManager?.botRefId = activity.botRefId.toString()
    activity.voiceManager?.conversationId = activity.conversationID.toString()

    // Resuming needs a stored conversation id and no terms-accepted pill at the top of the message
    // list.
    if (activity.conversationID != null &&
        !NCWAppUtils.isTermsAcceptedPillAtTop(activity.messageList)
    ) {
        activity.chatViewModel.getAWSMQTTCredentials(activity.botRefId, activity.conversationID)
        activity.getChatHistory()

        val pair = ConversationPairs.createConversationPair(activity, NCWPublicEventKeys.CONVERSATION_ID.key)
        NCWEventReporter.reportEventToSDKConsumer(NCWPublicEvent.CHAT_OPENED.value, pair)

    } else {
        // Fresh start: no conversation id is attached to the chat-opened event.
        activity.loadInitialMessages()
        NCWEventReporter.reportEventToSDKConsumer(NCWPublicEvent.CHAT_OPENED.value)
    }

}
