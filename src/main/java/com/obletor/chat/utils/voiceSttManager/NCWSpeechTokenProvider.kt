/*
 * A cached source of speech tokens: a callback form and a suspend form, with the defaults callers
 * rely on (no forced refresh, 45 s expiry buffer).
 */
package com.obletor.chat.utils.voiceSttManager

interface NCWSpeechTokenProvider {
    fun fetchToken(
        forceRefresh: Boolean,
        expiryBuffer: Long,
        conversationId: String,
        completion: (NCWSpeechTokenResponse?) -> Unit
    )

    suspend fun fetchTokenAsync(
        forceRefresh: Boolean = false,
        expiryBuffer: Long = 45,
        conversationId: String
    ): NCWSpeechTokenResponse?
}
