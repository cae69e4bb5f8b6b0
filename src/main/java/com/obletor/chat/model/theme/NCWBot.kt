/*
 * Holds a bot's active flag together with a track string.
 */
package com.obletor.chat.model.theme

data class NCWBot(
    val active: Boolean,
    val track: String
)
