/*
 * A speech-to-text token with the region it is valid in.
 */
package com.obletor.chat.utils.voiceSttManager

data class NCWVoiceSttToken(
    val token: String,
    val region: String
)
