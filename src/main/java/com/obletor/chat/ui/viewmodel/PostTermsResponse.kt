/*
 * Writes the given terms state into _termsResponse, switching to the main dispatcher for the
 * assignment.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.postTermsResponse(response: NCWState<*>) {
  withContext(Dispatchers.Main) { _termsResponse.value = response }
}
