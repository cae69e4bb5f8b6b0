/*
 * Holds a voice's identifier, language code and name, each nullable.
 */
package com.obletor.chat.model.theme.light_theme

data class NCWLanguageVoice(
    val voice_id: String?,
    val langCode: String?,
    val voiceName: String?
)
