package com.obletor.chat.model.auth

/**
 * Data class representing the response from NCW logout API
 */
data class NCWLogoutResponse(
    /**
     * Message indicating the result of the logout operation
     */
    val message: String,
    
    /**
     * Status code of the response
     */
    val statusCode: Int
)
