/*
 * Sends a secure form request through chatRepository and stores the returned response in
 * _secureFormResponse.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.NCWSecureFromRequest
import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.runSecureFormRequest(request: NCWSecureFromRequest) {
  try {
    val resp = chatRepository.hitSecureFormRequest(request)
    // The value is written on the main dispatcher, after the repository call has returned.
    withContext(Dispatchers.Main) {
      _secureFormResponse.value = resp
    }
  } catch (e: Exception) {
    // The failure is reported as the secure form response, on the main dispatcher.
    withContext(Dispatchers.Main) {
      _secureFormResponse.value = NCWState.Error(e.message ?: e.toString())
    }
  }
}
