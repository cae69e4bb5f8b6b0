/*
 * Wraps a single audio content value as a response payload.
 */
package com.obletor.chat.VoiceEngine.models

data class NCWPayload(
    val content: NCWAudioContent
) {

}
