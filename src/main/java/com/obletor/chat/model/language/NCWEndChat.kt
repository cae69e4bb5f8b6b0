/*
 * Holds end-of-chat text; only the trigger topic is optional, defaulting to null.
 */
package com.obletor.chat.model.language

data class NCWEndChat(
    val _endChatGreeting: String,
    val endChatButtonCTA: String,
    val endChatQuery: String,
    val sendTranscriptCTA: String,
    val triggerTopicAtEndChat: String? = null
)
