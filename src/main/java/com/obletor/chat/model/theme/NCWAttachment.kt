/*
 * Holds one attachment: a quick reply, a text string and a type string, all non-null.
 */
package com.obletor.chat.model.theme

data class NCWAttachment(
    val quickReply: NCWQuickReply,
    val text: String,
    val type: String
)
