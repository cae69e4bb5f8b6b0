/*
 * Authenticates a user with a JWT and a bot reference on the IO dispatcher, then publishes the
 * repository's response to _loginResponse on the main thread.
 */
package com.obletor.chat.ui.viewmodel

import com.obletor.chat.model.base_response.NCWState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NCWChatViewModel.authenticateUserApiLaunch(jwtToken: String,botRefId: String){
    // Move the execution off the UI thread
    withContext(Dispatchers.IO) {
        try {
            // Call the repository function
        val response = chatRepository.hitAuthenticateUserApi(jwtToken,botRefId,"true")
            // Return the response on the main thread
            withContext(Dispatchers.Main) {
                // The value is set on Main.
                _loginResponse.value = response
            }
        } catch (e: Exception) {
            // The error is published as the login response

            withContext(Dispatchers.Main) {
                _loginResponse.value = NCWState.Error(e.message ?: e.toString())
            }
        }
    }

}
