/*
 * One quick reply: the title shown and the payload sent back when it is tapped.
 */
package com.obletor.chat.model.messages

data class NCWQuickReplyOption(
    val title: String? = null,
    val payload: String? = null
)
