/*
 * Converts an incoming NCWWebhookPayload into the NCWAWSIOTWebhookPayload shape, with one builder
 * per display type (text, image, video, file, schema form), and builds fixed-shape event packets
 * for input-field and end-of-chat signals. Each message builder reads requestBody.messagePayload,
 * falls back to the current clock when there is no timestamp, and treats a missing isUser as true.
 * The result is a single-element message list, or null when there is no message payload. The
 * attachment builders take only the first attachment and share buildIotAdditionalAttributes and
 * resolvedFileExtension. None of these functions hold state, so they can be called in any order.
 */
package com.obletor.chat.model.messages

/**
 * Builds a TextResponse packet. Unlike the attachment builders, it maps custom attributes inline.
 * The inner message timestamp is the raw messagePayload value, so it stays null even when the
 * outer packet uses the clock fallback.
 */
fun NCWWebhookPayload.toNCWAWSIOTWebhookPayload(tabId: String? = null): NCWAWSIOTWebhookPayload {
    val timestamp = this.requestBody?.messagePayload?.timestamp
        ?: System.currentTimeMillis()
    
    // dataPacketType and sentByUser both come from isUser, so a null isUser marks the packet as
    // user-sent.
    return NCWAWSIOTWebhookPayload(
        dataPacketType = this.isUser ?: true,
        tabId = tabId,
        timestamp = timestamp,
        message = this.requestBody?.messagePayload?.let { messagePayload ->
            listOf(
                NCWIOTMessage(
                    id = messagePayload.messageId,
                    messageDisplayType = "TextResponse",
                    value = NCWIOTMessageValue(
                        text = messagePayload.text,
                        label = messagePayload.label
                    ),
                    timestamp = messagePayload.timestamp,
                    sentByUser = this.isUser ?: true,
                    status = "SENT",
                    additionalAttributes = this.requestBody?.additionalAttributes?.let { attrs ->
                        NCWIOTAdditionalAttributes(
                            customAttributes = attrs.CUSTOM_ATTRIBUTES?.map { attr ->
                                NCWIOTCustomAttribute(
                                    type = attr.type,
                                    key = attr.name,
                                    value = attr.value,
                                    state = attr.scope
                                )
                            }
                        )
                    }
                )
            )
        }
    )
}

/**
 * Builds an ImageResponse packet with the image location in largeImageUrl. The resolved timestamp
 * is written to the packet, the message and the message value alike.
 */
fun NCWWebhookPayload.toNCWAWSIOTImagePayload(tabId: String? = null): NCWAWSIOTWebhookPayload {
    val timestamp = this.requestBody?.messagePayload?.timestamp
        ?: System.currentTimeMillis()
    val iotAdditionalAttributes = buildIotAdditionalAttributes()
    // Only the first attachment is used and any further entries in attachmentList are dropped. An
    // empty or null list leaves every attachment field null.
    val attachment = this.requestBody?.attachmentList?.firstOrNull()
    return NCWAWSIOTWebhookPayload(
        dataPacketType = this.isUser ?: true,
        tabId = tabId,
        timestamp = timestamp,
        message = this.requestBody?.messagePayload?.let { messagePayload ->
            listOf(
                NCWIOTMessage(
                    id = messagePayload.messageId,
                    messageDisplayType = "ImageResponse",
                    value = NCWIOTMessageValue(
                        text = messagePayload.text,
                        label = messagePayload.label,
                        type = attachment?.type,
                        actualType = attachment?.actualType,
                        title = attachment?.title,
                        largeImageUrl = attachment?.largeImageUrl,
                        fileSize = attachment?.fileSize,
                        fileType = attachment?.resolvedFileExtension(),
                        attachmentId = attachment?.attachmentId,
                        timestamp = timestamp
                    ),
                    timestamp = timestamp,
                    sentByUser = this.isUser ?: true,
                    status = "SENT",
                    additionalAttributes = iotAdditionalAttributes
                )
            )
        }
    )
}

/**
 * Follows the image builder but sends VideoResponse and carries thumbnailUrl instead of
 * largeImageUrl.
 */
fun NCWWebhookPayload.toNCWAWSIOTVideoPayload(tabId: String? = null): NCWAWSIOTWebhookPayload {
    val timestamp = this.requestBody?.messagePayload?.timestamp
        ?: System.currentTimeMillis()
    val iotAdditionalAttributes = buildIotAdditionalAttributes()
    val attachment = this.requestBody?.attachmentList?.firstOrNull()
    return NCWAWSIOTWebhookPayload(
        dataPacketType = this.isUser ?: true,
        tabId = tabId,
        timestamp = timestamp,
        message = this.requestBody?.messagePayload?.let { messagePayload ->
            listOf(
                NCWIOTMessage(
                    id = messagePayload.messageId,
                    messageDisplayType = "VideoResponse",
                    value = NCWIOTMessageValue(
                        text = messagePayload.text,
                        label = messagePayload.label,
                        type = attachment?.type,
                        actualType = attachment?.actualType,
                        title = attachment?.title,
                        thumbnailUrl = attachment?.thumbnailUrl,
                        fileSize = attachment?.fileSize,
                        fileType = attachment?.resolvedFileExtension(),
                        attachmentId = attachment?.attachmentId,
                        timestamp = timestamp
                    ),
                    timestamp = timestamp,
                    sentByUser = this.isUser ?: true,
                    status = "SENT",
                    additionalAttributes = iotAdditionalAttributes
                )
            )
        }
    )
}

/**
 * Follows the same pattern, with FileAttachment as the display type and the download location in
 * fileURL.
 */
fun NCWWebhookPayload.toNCWAWSIOTFilePayload(tabId: String? = null): NCWAWSIOTWebhookPayload {
    val timestamp = this.requestBody?.messagePayload?.timestamp
        ?: System.currentTimeMillis()
    val iotAdditionalAttributes = buildIotAdditionalAttributes()
    val attachment = this.requestBody?.attachmentList?.firstOrNull()
    return NCWAWSIOTWebhookPayload(
        dataPacketType = this.isUser ?: true,
        tabId = tabId,
        timestamp = timestamp,
        message = this.requestBody?.messagePayload?.let { messagePayload ->
            listOf(
                NCWIOTMessage(
                    id = messagePayload.messageId,
                    messageDisplayType = "FileAttachment",
                    value = NCWIOTMessageValue(
                        text = messagePayload.text,
                        label = messagePayload.label,
                        type = attachment?.type,
                        actualType = attachment?.actualType,
                        title = attachment?.title,
                        fileURL = attachment?.fileURL,
                        fileSize = attachment?.fileSize,
                        fileType = attachment?.resolvedFileExtension(),
                        attachmentId = attachment?.attachmentId,
                        timestamp = timestamp
                    ),
                    timestamp = timestamp,
                    sentByUser = this.isUser ?: true,
                    status = "SENT",
                    additionalAttributes = iotAdditionalAttributes
                )
            )
        }
    )
}

// Extension from the title after the last '.', else the subtype of the MIME type.
private fun NCWAttachmentList.resolvedFileExtension(): String? {
    // A title of "Report.PDF" yields "pdf". A title with no dot, such as "photo", gives the empty
    // default, which takeIf turns into null, so the MIME type is tried next and "image/png" yields
    // "png". A title ending in a dot falls through the same way. If both are null or give nothing
    // usable, the result is null.
    return title?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotBlank() }
        ?: fileType?.substringAfterLast('/', "")?.lowercase()?.takeIf { it.isNotBlank() }
}

/**
 * Maps each custom attribute's name to key and scope to state, keeping list order. Returns null
 * when there are no additional attributes. When CUSTOM_ATTRIBUTES is null, customAttributes is
 * null rather than an empty list.
 */
private fun NCWWebhookPayload.buildIotAdditionalAttributes(): NCWIOTAdditionalAttributes? {
    return this.requestBody?.additionalAttributes?.let { attrs ->
        NCWIOTAdditionalAttributes(
            customAttributes = attrs.CUSTOM_ATTRIBUTES?.map { attr ->
                NCWIOTCustomAttribute(
                    type = attr.type,
                    key = attr.name,
                    value = attr.value,
                    state = attr.scope
                )
            }
        )
    }
}

/**
 * Builds a SchemaForm packet that disables the input field and marks the source as BOT. replyToId
 * is the message's own id, and the conversationId argument takes precedence over the one in the
 * request body. No timestamp is passed to the outer packet, so it takes the constructor's default
 * there, while the message still gets the clock fallback.
 */
fun NCWWebhookPayload.toNCWAWSIOTSchemaFormPayload(
    tabId: String? = null,
    conversationId: String? = null
): NCWAWSIOTWebhookPayload {
    val timestamp = this.requestBody?.messagePayload?.timestamp
        ?: System.currentTimeMillis()
    val iotAdditionalAttributes = buildIotAdditionalAttributes()
    return NCWAWSIOTWebhookPayload(
        dataPacketType = this.isUser ?: true,
        tabId = tabId,
        message = this.requestBody?.messagePayload?.let { messagePayload ->
            listOf(
                NCWIOTMessage(
                    id = messagePayload.messageId,
                    messageDisplayType = "SchemaForm",
                    value = NCWIOTMessageValue(
                        text = messagePayload.text,
                        label = messagePayload.label
                    ),
                    timestamp = timestamp,
                    sentByUser = this.isUser ?: true,
                    status = "SENT",
                    additionalAttributes = iotAdditionalAttributes,
                    disableInputField = true,
                    conversationMessageSource = "BOT",
                    replyToId = messagePayload.messageId,
                    conversationId = conversationId ?: this.requestBody?.conversationId
                )
            )
        }
    )
}

/**
 * Event packets carry no message list and always set dataPacketType to true. The payload passes
 * the caller's flag through unchanged.
 */
fun createInputFieldDisableOnSendIotPayload(
    tabId: String?,
    payload: Boolean
): NCWInputFieldDisableOnSendIOTPayload {
    return NCWInputFieldDisableOnSendIOTPayload(
        dataPacketType = true,
        tabId = tabId,
        event = "INPUT_FIELD_DISABLE_ON_SEND",
        payload = payload
    )
}

/**
 * The payload is always false here, whatever the caller passes.
 */
fun createInputFieldTemporaryDisableIotPayload(
    tabId: String?
): NCWInputFieldTemporaryDisableIOTPayload {
    return NCWInputFieldTemporaryDisableIOTPayload(
        dataPacketType = true,
        tabId = tabId,
        event = "INPUT_FIELD_TEMPORARY_DISABLE",
        payload = false
    )
}

/**
 * Announces the end of the chat with a fixed body that requests the transcript in the app and not
 * by email.
 */
fun createEndChatIotPayload(
    tabId: String?
): NCWEndChatIOTPayload {
    return NCWEndChatIOTPayload(
        dataPacketType = true,
        tabId = tabId,
        event = "END_CHAT",
        payload = NCWEndChatIOTPayloadBody(
            type = "CHAT_ENDED",
            chatTranscriptInApp = true,
            chatTranscriptEmail = false
        )
    )
}

/**
 * A message packet published to the other tabs over MQTT; the timestamp defaults to now.
 */
data class NCWAWSIOTWebhookPayload(
    val dataPacketType: Boolean? = null,
    val tabId: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val message: List<NCWIOTMessage>? = null
)
