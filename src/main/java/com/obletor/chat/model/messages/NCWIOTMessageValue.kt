/*
 * Carries one message value: text, type, title, image URLs and attached file details.
 */
package com.obletor.chat.model.messages

/**
 * Every field defaults to null, so any subset can be given.
 */
data class NCWIOTMessageValue(
    val text: String? = null,
    val label: String? = null,
    val type: String? = null,
    val actualType: String? = null,
    val title: String? = null,
    val largeImageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileURL: String? = null,
    val fileSize: Long? = null,
    val fileType: String? = null,
    val attachmentId: String? = null,
    val timestamp: Long? = null
)
