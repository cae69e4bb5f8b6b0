/*
 * Pairs the input with its masked or encrypted form and the final processedText.
 */
package com.obletor.chat.utils.security

data class NCWSecurityProcessedValue(
    val originalText: String,
    val maskedText: String? = null,
    val encryptedText: String? = null,
    val processedText: String
)
