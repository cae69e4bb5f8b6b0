/*
 * Turns a caught exception into an ErrorInfo that holds its class name, its raw message for
 * display, and a log line prefixed by failure category. Every log prefix describes JWT validation.
 * userMessage is the same in every branch, so only logMessage depends on the exception type. The
 * object keeps no state.
 */
package com.obletor.chat.utils

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Utility object for mapping exceptions to user-friendly error information.
 */
object NCWErrorHandler {
    fun mapExceptionToError(exception: Exception): ErrorInfo {
        // simpleName is null for anonymous classes, which then report "Exception".
        val exceptionType = exception::class.simpleName ?: "Exception"
        val message = exception.message ?: "No error message available"

        // Branch order matters: UnknownHostException and SocketTimeoutException are both
        // IOException subclasses, so they must be tested before the IOException branch. Otherwise
        // they would get the generic IO log text.
        return when (exception) {
            is TimeoutCancellationException -> ErrorInfo(
                errorType = exceptionType,
                userMessage = message,
                logMessage = "JWT validation timed out: $message"
            )
            is UnknownHostException -> ErrorInfo(
                errorType = exceptionType,
                userMessage = message,
                logMessage = "Network error - unknown host: $message"
            )
            is SocketTimeoutException -> ErrorInfo(
                errorType = exceptionType,
                userMessage = message,
                logMessage = "Socket timeout during JWT validation: $message"
            )
            is IOException -> ErrorInfo(
                errorType = exceptionType,
                userMessage = message,
                logMessage = "IO error during JWT validation: $message"
            )
            else -> ErrorInfo(
                errorType = exceptionType,
                userMessage = message,
                logMessage = "Unexpected error validating JWT token: $message"
            )
        }
    }

    /**
     * Data class representing error information for different contexts.
     *
     * @property errorType The simple class name of the exception
     * @property userMessage The clean error message for user-facing displays
     * @property logMessage The formatted detailed message for internal logging
     */
    data class ErrorInfo(
        val errorType: String,
        val userMessage: String,
        val logMessage: String
    )
}
