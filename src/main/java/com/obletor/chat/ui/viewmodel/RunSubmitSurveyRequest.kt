/*
 * Submits a survey through chatRepository and stores the returned response in _surveyResponse.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.survey.SubmitSurveyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.runSubmitSurveyRequest(request: SubmitSurveyRequest) {
  try {
    val resp = chatRepository.hitSubmitSurveyRequestAPI(request)
    // The write runs on the main dispatcher.
    withContext(Dispatchers.Main) {
      _surveyResponse.value = resp
    }
  } catch (e: Exception) {
    // The failure is reported as the survey response, on the main dispatcher.
    withContext(Dispatchers.Main) {
      _surveyResponse.value = NCWState.Error(e.message ?: e.toString())
    }
  }
}
