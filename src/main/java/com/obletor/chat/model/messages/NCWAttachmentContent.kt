/*
 * The content of one bot attachment. type names its kind (see MessageType); the other fields are
 * filled as that kind needs: text, images, carousel elements (themselves attachment contents),
 * card buttons, quick replies, sources, an LLM form schema, and the feedback and review flags.
 */
package com.obletor.chat.model.messages

data class NCWAttachmentContent(
    val type: String? = null,
    val id: String? = null,
    val text: String? = null,
    val title: String? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val largeImageUrl: String? = null,
    val elements: List<NCWAttachmentContent>? = null,
    val buttons: List<NCWCarouselButton> = emptyList(),
    val quickReply: NCWQuickReply? = null,
    val multipleSourceDetails: List<MultipleSourceDetail> = emptyList(),
    val schema: List<NCWSchema>? = null,
    val submitButtonLabel: String? = null,
    val feedbackValue: Boolean? = null,
    val isReviewEnabled: Boolean = false,
    val timestamp: Long? = null
)
