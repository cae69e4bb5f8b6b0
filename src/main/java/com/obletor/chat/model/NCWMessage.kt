/*
 * One row of the chat list: its type and content, the ids that tie it to a request, and the state
 * the screen changes in place (review flag, HTML form state, submitted LLM form values). Bot rows
 * are built from attachments by NCWAttachmentMessageMapper; a text row is streamed as copies that
 * differ only in message.
 */
package com.obletor.chat.model

import com.obletor.chat.model.messages.MultipleSourceDetail
import com.obletor.chat.model.messages.NCWAttachmentContent
import com.obletor.chat.model.messages.NCWCarouselButton
import com.obletor.chat.model.messages.NCWCustomPayload
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.messages.NCWQuickReply
import com.obletor.chat.model.messages.NCWSchema

data class NCWMessage(
    val message: String? = null,
    val type: MessageType = MessageType.TEXT,
    val messageID: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val role: String? = null,
    val sender: String? = null,
    val title: String? = null,
    val label: String? = null,
    val imagePayloadUrl: String? = null,
    val thumbnailUrl: String? = null,
    val htmlContent: String? = null,
    val quickReply: NCWQuickReply? = null,
    val carouselItems: List<NCWAttachmentContent>? = null,
    val buttons: List<NCWCarouselButton> = emptyList(),
    val multipleSourceDetails: List<MultipleSourceDetail> = emptyList(),
    val schema: List<NCWSchema>? = null,
    val submitButtonLabel: String? = null,
    val requestID: String? = null,
    val messagePayload: NCWMessagePayload? = null,
    val customPayload: NCWCustomPayload? = null,
    val isFeedbackRequested: Boolean? = null,
    var isReviewEnabled: Boolean = false,
    val profileImage: String? = null,
    val currentIndex: Int = 0,
    var htmlState: String? = null,
    var stateUpdateAttributes: Map<String, String>? = null,
    var llmSubmittedValues: String? = null,
    var llmFormStatus: String? = null
)
