/*
 * The user's feedback (thumbs or rating) on the bot answer to one request.
 */
package com.obletor.chat.model.feedback.feedbackrequest

data class NCWFeedbackRequest(
    val botRefId: String? = null,
    val conversationId: String? = null,
    val requestId: String? = null,
    val feedback: String? = null
)
