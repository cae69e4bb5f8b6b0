/*
 * Suspending step that checks a JWT against the chat repository, reuses any stored conversation
 * ID, and must finish within 30 seconds. On success it stores the returned conversation ID,
 * external ID and token, then posts proceedWithLaunch to the main thread. On an error or any other
 * state it resets the reauth flags, logs and tracks the failure, clears the token and posts
 * callback.onError. Thrown exceptions clear the token and go to handleValidationError.
 */
package com.obletor.chat.ui.init

import android.content.Context

import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogEvent
import com.obletor.chat.utils.datadogLogger.NCWDatadogLogger
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback

import kotlinx.coroutines.withTimeout

internal suspend fun validateAndLaunchJwt(
    context: Context,
    jwtToken: String,
    callback: NCWLaunchCallback?
) {
    try {
        val currentConversationId = NCWThemeUtils.getConversationID(context)
        // The token is saved before the request; every failure branch and the catch set it back to
        // null.
        NCWThemeUtils.setJwtToken(jwtToken)
        // Authentication must finish within 30 seconds
        withTimeout(30000L) {
            val repository = NCWChatRepository(context)
            when (val result = repository.hitAuthenticateUserApi(
                jwtToken = jwtToken,
                botRefId = NCWChatSdk.botRefId ?: "",
                autoEnableTopics = "true",
                conversationId = currentConversationId

            )) {
                is NCWState.Success -> {
                    NCWThemeUtils.setConversationID(context, result.data.authenticatedConversationId)
                    NCWThemeUtils.setExternalId(context, result.data.externalId)
                    NCWThemeUtils.setJwtToken(jwtToken)
                    // proceedWithLaunch is handed to postOnMain rather than called from this
                    // coroutine's context.
                    NCWChatSdk.postOnMain {
                        NCWChatSdk.proceedWithLaunch(context, callback)
                    }
                }

                is NCWState.Error -> {
                    NCWChatSdk.resetReauthFlags()
                    // Log the error
                    val errorMessage =
                        "Invalid JWT token. Authentication failed: ${result.message ?: "Unknown error"}"

                    NCWLogEngine.logError("", errorMessage)
                    NCWDatadogLogger.log(NCWDatadogLogEvent.error(errorMessage))
                    NCWChatSdk.trackLaunchError("login", errorMessage)

                    // Clear the invalid JWT token
                    NCWThemeUtils.setJwtToken(null)

                    // Notify callback with error
                    NCWChatSdk.postOnMain {
                        callback?.onError(errorMessage)
                    }
                }

                else -> {
                    NCWChatSdk.resetReauthFlags()
                    val errorMessage =
                        "Unexpected error during JWT validation. Please try again."
                    NCWLogEngine.logError("", errorMessage)
                    NCWDatadogLogger.log(NCWDatadogLogEvent.error(errorMessage))
                    NCWChatSdk.trackLaunchError("login", errorMessage)
                    // Clear the invalid JWT token
                    NCWThemeUtils.setJwtToken(null)

                    // Notify callback with error
                    NCWChatSdk.postOnMain {
                        callback?.onError(errorMessage)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // withTimeout throws TimeoutCancellationException, which is an Exception subclass, so a
        // timeout also ends up here.
        NCWThemeUtils.setJwtToken(null)
        NCWChatSdk.handleValidationError(e, callback)
    }
}
