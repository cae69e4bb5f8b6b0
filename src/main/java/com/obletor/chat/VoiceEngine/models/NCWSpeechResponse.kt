/*
 * Speech reply bundling a message and status code with the audio payload.
 */
package com.obletor.chat.VoiceEngine.models

data class NCWSpeechResponse(
    val message: String,
    val statusCode: Int,
    val payload: NCWPayload
) {

}
