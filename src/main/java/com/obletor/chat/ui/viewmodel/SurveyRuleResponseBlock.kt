/*
 * Publishes survey-rule results to _surveyRuleResponse on the main dispatcher; the failure hook
 * switches to Main but changes nothing.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Callers pass an already built NCWState; no repository call happens here.
 */
internal suspend fun NCWChatViewModel.setSurveyRuleResponse(result: NCWState<NCWSurveyRuleResponse>) {
    withContext(Dispatchers.Main) {
        _surveyRuleResponse.value = result
    }
}

// Failures are swallowed; nothing is posted on the main thread.
internal suspend fun NCWChatViewModel.surveyRuleFailure() {
    withContext(Dispatchers.Main) {
    }
}
