/*
 * Groups connection settings; voice_id and enable_ssml_parsing have no defaults, so callers must
 * pass them, even if only as null.
 */
package com.obletor.chat.model.theme.light_theme

data class NCWElevenLabsConnectionConfigs(
    val voice_id: String?,
    val model_id: String = "eleven_multilingual_v2",
    val style: Double = 0.0,
    val stability: Double = 0.7,
    val speed: Double = 1.0,
    val similarity_boost: Double = 0.75,
    val enable_ssml_parsing: Boolean?,
    val apply_text_normalization: String = "on",
)
