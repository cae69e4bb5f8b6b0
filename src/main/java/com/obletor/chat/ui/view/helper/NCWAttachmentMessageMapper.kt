/*
 * Turns one attachment of a bot response into an NCWMessage for the chat, or returns null when it
 * should not be shown. Each attachment field is copied only for the message type that uses it, and
 * the other fields are left null or empty.
 */
package com.obletor.chat.ui.view.helper

import com.obletor.chat.model.MessageType
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.NCWAttachment
import com.obletor.chat.model.messages.NCWCustomPayload
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.ui.view.NCWHtmlFormStateHelper

object NCWAttachmentMessageMapper {
    fun mapAttachmentToMessage(
        attachment: NCWAttachment,
        requestId: String,
        type: String,
        index: Int,
        customPayload: NCWCustomPayload?,
        messagePayload: NCWMessagePayload?,
        agentAvatar: String?
    ): NCWMessage? {

        // Null is returned when there is no attachment data, no type name, or fromTypeName yields
        // null for that name; AUDIO attachments are always left out.
        val attachmentData = attachment.attachment ?: return null
        val messageType = attachmentData.type?.let { MessageType.fromTypeName(it) }?: return null
        if (messageType == MessageType.AUDIO) {
            return null
        }

        // Don't add a "normal" message if the attachment doesn't have any content,
        // unless it's MULTISOURCE type which might have multipleSourceDetails instead of text/elements
        if (type == "normal" &&
            messageType != MessageType.MULTISOURCE && 
            attachmentData.text.isNullOrEmpty() &&
            attachmentData.elements.isNullOrEmpty() &&
            attachmentData.thumbnailUrl.isNullOrEmpty() &&
            attachmentData.largeImageUrl.isNullOrEmpty() &&
            attachmentData.quickReply == null &&
            attachmentData.multipleSourceDetails.isEmpty()) {
            // Example: a "normal" TEXT attachment with empty text and no elements, images, quick
            // reply or sources is dropped. The same attachment with any type other than "normal"
            // is still mapped.
            return null
        }

        // A missing timestamp falls back to the time of mapping.
        val time = attachmentData.timestamp ?: System.currentTimeMillis()

        // Example: an IMAGE attachment gets imagePayloadUrl from largeImageUrl, but its
        // thumbnailUrl and title stay null and its options list is empty. A CARD gets title and
        // buttons but no image URL. Role is always RESPONSE, and index is stored as currentIndex.
        return NCWMessage(
            message = attachmentData.text,
            type = messageType,
            messageID = attachmentData.id,
            timestamp = time,
            role = "RESPONSE",
            imagePayloadUrl = if(messageType == MessageType.IMAGE) attachmentData.largeImageUrl else  null,
            carouselItems = if(messageType == MessageType.CAROUSEL) attachmentData.elements else null,
            quickReply = attachmentData.quickReply,
            thumbnailUrl = if(messageType == MessageType.VIDEO) attachmentData.thumbnailUrl else null ,
            title = if (messageType == MessageType.CARD) attachmentData.title else null,
            buttons = if (messageType == MessageType.CARD) attachmentData.buttons else arrayListOf(),
            requestID = requestId,
            messagePayload = messagePayload,
            customPayload = customPayload,
            isFeedbackRequested = attachmentData.feedbackValue,
            isReviewEnabled = attachmentData.isReviewEnabled,
            multipleSourceDetails = if (messageType == MessageType.MULTISOURCE){
                attachmentData.multipleSourceDetails
            } else {
                arrayListOf()
            },
            profileImage = agentAvatar,
            currentIndex = index,
            schema = attachmentData.schema,
            submitButtonLabel = attachmentData.submitButtonLabel,
            label = attachmentData.description,
            htmlContent = if (messageType == MessageType.HTML) NCWHtmlFormStateHelper.extractHtmlContent(attachmentData.text.orEmpty()) else null,
            htmlState = if (messageType == MessageType.HTML) "initial" else null
        )
    }
}
