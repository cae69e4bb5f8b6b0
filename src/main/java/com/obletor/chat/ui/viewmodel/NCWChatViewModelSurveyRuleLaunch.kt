/*
 * Fetches a bot's survey rule off the UI thread and hands it to getSurveyRuleResult.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.surveyRuleLaunch(botRefID: String){

    withContext(Dispatchers.IO) {
        try {
            val result = chatRepository.getSurveyRule(botRefID)
           // Main is re-entered before the handler, so the handler runs on the UI thread.
           withContext(Dispatchers.Main){
               getSurveyRuleResult(result)
           }

        } catch (e: Exception) {
           // The error goes to the same handler
           withContext(Dispatchers.Main){
               getSurveyRuleResult(NCWState.Error(e.message ?: e.toString()))
           }
        }
    }

}
