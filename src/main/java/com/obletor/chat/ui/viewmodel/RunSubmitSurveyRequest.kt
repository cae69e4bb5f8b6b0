/*
 * Submits a survey through chatRepository and stores the returned response in _surveyResponse.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.survey.SubmitSurveyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.runSubmitSurveyRequest(request: SubmitSurveyRequest) {
  try {
    val resp = chatRepository.hitSubmitSurveyRequestAPI(request)
    // Reached only when the repository call returns without throwing, and the write then runs on
    // the main dispatcher.
    withContext(Dispatchers.Main) {
      _surveyResponse.value = resp
    }
  } catch (e: Exception) {
    // The failure is not reported; only a switch to the main dispatcher happens.
    withContext(Dispatchers.Main) {
    }
  }
}
