/*
 * Text-to-speech request carrying the reply text to speak, a voice id, and model and voice
 * settings that default when omitted.
 */
package com.obletor.chat.VoiceEngine.models

data class NCWSpeechRequest(
    val text: String,
    val voice_id: String,
    val model_id: String = "eleven_multilingual_v2",
    val stability: Double = 0.70,
    val speed: Double = 1.00,
    val similarity_boost: Double = 0.75,
    val style: Double = 0.00,
    val apply_text_normalization: String = "on"
)
