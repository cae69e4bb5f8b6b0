/*
 * The quick-reply options offered under a bot message.
 */
package com.obletor.chat.model.messages

data class NCWQuickReply(
    val options: List<NCWQuickReplyOption>? = null
)
