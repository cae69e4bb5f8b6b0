/*
 * The backend's speech token answer: the token, its region and its lifetime in seconds.
 */
package com.obletor.chat.utils.voiceSttManager

data class NCWSpeechTokenResponse(
    val payload: NCWSpeechTokenPayload? = null
)

data class NCWSpeechTokenPayload(
    val token: String? = null,
    val region: String? = null,
    val expiresIn: Int? = null
)
