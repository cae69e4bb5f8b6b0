/*
 * One field of a survey, parsed with Gson: the answer's key and the question shown.
 */
package com.obletor.chat.model.messages

class SurveyField(
    val name: String? = null,
    val label: String? = null
)
