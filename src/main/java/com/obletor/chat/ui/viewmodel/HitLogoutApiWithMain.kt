/*
 * Calls the repository's logout API with the token and bot reference, then hands the result, along
 * with this view model, to handleLogoutResult.
 */
package com.obletor.chat.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.hitLogoutApi(jwtToken: String, botRefID: String) {
    try {
        val logoutResult = chatRepository.hitLogoutApi(
            jwtToken, botRefID, "true"
        )
        // Result handling is moved to the main thread whatever dispatcher the caller runs on.
        withContext(Dispatchers.Main) {
            this@hitLogoutApi.handleLogoutResult(logoutResult, this@hitLogoutApi)
        }
    } catch (e: Exception) {
        // The failure is handed to onLogoutError on the main thread.
        withContext(Dispatchers.Main) {
            onLogoutError(e)
        }
    }
}
