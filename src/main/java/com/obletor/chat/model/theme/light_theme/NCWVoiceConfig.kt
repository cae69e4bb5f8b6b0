/*
 * Carries voice settings, including speech toggles, voice and language choices, provider and
 * socket flags, phrase lists and per-language voice mappings, as one immutable value.
 */
package com.obletor.chat.model.theme.light_theme

/**
 * Parameters without defaults, even nullable ones, must be passed on every construction; only the
 * Boolean flags may be omitted.
 */
data class NCWVoiceConfig(
    val enabled: Boolean = false,
    val voiceName: String?,
    val langCode: String?,
    val typingIndicatorSound: Boolean = false,
    val textToSpeechOrationResponse: Boolean? = false,
    val voiceTTSProvider: String?,
    val elevenLabsWebSocketEnabled: Boolean = false,
    val enableBackendElevenLabsSocket: Boolean = false,
    val elevenLabsConnectionConfigs: NCWElevenLabsConnectionConfigs?,
    val normalizationPhrases: Map<String, String>?,
    val azureAutoDetectLanguages: List<String>?,
    val phraseList: List<String>?,
    val languageVoiceMap: Map<String, NCWLanguageVoice>?
)
