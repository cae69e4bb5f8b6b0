/*
 * Puts a logout result into the view model's logout response field, and drops logout exceptions
 * without recording them.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.auth.NCWLogoutResponse
import com.obletor.chat.model.base_response.NCWState

fun NCWChatViewModel.setLogoutResponse(result: NCWState<NCWLogoutResponse?>) {
    _logoutResponse.value = result
}

// Logout errors are ignored
fun NCWChatViewModel.onLogoutError(e: Exception) {
}
