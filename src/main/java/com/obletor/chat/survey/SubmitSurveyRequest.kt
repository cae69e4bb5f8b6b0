/*
 * The user's answers to the survey, by field, for one conversation.
 */
package com.obletor.chat.survey

data class SubmitSurveyRequest(
    val botRefId: String? = null,
    val conversationId: String? = null,
    val responses: Map<String, String>? = null
)
