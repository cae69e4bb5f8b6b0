/*
 * Pairs an audio type label with its data, held as integers.
 */
package com.obletor.chat.VoiceEngine.models

data class NCWAudioContent(
    val type: String,
    val data: List<Int>
) {

}
