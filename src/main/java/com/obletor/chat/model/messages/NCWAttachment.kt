/*
 * Pairs an attachment's type string with its content, and either field may be null when not given.
 */
package com.obletor.chat.model.messages

data class NCWAttachment(
    val type: String? = null,
    val attachment: NCWAttachmentContent? = null
)
