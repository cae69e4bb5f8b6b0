/*
 * Receives a terms failure and records it in _termsResponse as an error, on the main dispatcher.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The exception is reported as the terms response, on the main dispatcher.
internal suspend fun NCWChatViewModel.postTermsError(e: Exception) {
  withContext(Dispatchers.Main) { _termsResponse.value = NCWState.Error(e.message ?: e.toString()) }
}
