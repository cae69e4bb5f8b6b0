/*
 * The bot's survey rule: whether the idle survey is on, after how many milliseconds of idleness it
 * shows, its title and its fields.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.messages.SurveyField

class NCWSurveyRuleResponse(
    val isEnabled: Boolean? = null,
    val idleTime: Double? = null,
    val title: String? = null,
    val fields: List<SurveyField>? = null
)
