/*
 * One attachment of a user message: an uploaded image, video or file (type, location, size), or a
 * submitted form's record (contentClass, id, values).
 */
package com.obletor.chat.model.messages

data class NCWAttachmentList(
    val type: String? = null,
    val actualType: String? = null,
    val title: String? = null,
    val largeImageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileURL: String? = null,
    val fileSize: Long? = null,
    val fileType: String? = null,
    val attachmentId: String? = null,
    val contentClass: String? = null,
    val id: String? = null,
    val values: Values? = null,
    val timestamp: Long? = null
)
