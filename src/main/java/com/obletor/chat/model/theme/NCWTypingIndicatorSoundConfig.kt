/*
 * Holds typing sound settings, which default to disabled with no filler sound.
 */
package com.obletor.chat.model.theme

data class NCWTypingIndicatorSoundConfig(
    val enabled: Boolean = false,
    val fillerSoundConfig: NCWFillerSoundConfig? = null
)
