/*
 * Holds a set of filler sound URLs and the delay in milliseconds before one is played.
 */
package com.obletor.chat.model.theme

data class NCWFillerSoundCategory(
    val sounds: List<String> = emptyList(),
    val delayBeforePlayback: Int = 0
)
