/*
 * Authenticates a user with a JWT and a bot reference on the IO dispatcher, then publishes the
 * repository's response to _loginResponse on the main thread.
 */
package com.obletor.chat.ui.viewmodel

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
                // The value is set on Main, and only on success, so a throwing call leaves
                // _loginResponse unchanged.
                _loginResponse.value = response
            }
        } catch (e: Exception) {
            // The error is dropped

            withContext(Dispatchers.Main) {

            }
        }
    }

}
