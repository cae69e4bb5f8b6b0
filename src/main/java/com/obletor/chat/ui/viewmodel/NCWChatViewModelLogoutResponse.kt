/*
 * Puts a logout result into the view model's logout response field, and a logout exception there
 * as an error.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.auth.NCWLogoutResponse
import com.obletor.chat.model.base_response.NCWState

fun NCWChatViewModel.setLogoutResponse(result: NCWState<NCWLogoutResponse?>) {
    _logoutResponse.value = result
}

// A logout error is recorded as the logout response
fun NCWChatViewModel.onLogoutError(e: Exception) {
    _logoutResponse.value = NCWState.Error(e.message ?: e.toString())
}
