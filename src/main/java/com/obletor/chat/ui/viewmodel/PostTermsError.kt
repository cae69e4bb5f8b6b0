/*
 * Receives a terms failure and switches to the main dispatcher, leaving the view model's state
 * unchanged.
 */
package com.obletor.chat.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The exception is captured but not reported; only a switch to the main dispatcher happens.
internal suspend fun NCWChatViewModel.postTermsError(e: Exception) {
  withContext(Dispatchers.Main) { }
}
