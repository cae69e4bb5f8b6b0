/*
 * Holds the filler sounds played while waiting: one set for a human agent handoff, one for bot
 * responses.
 */
package com.obletor.chat.model.theme

data class NCWFillerSoundConfig(
    val humanAgentHandoff: NCWFillerSoundCategory? = null,
    val botResponse: NCWFillerSoundCategory? = null
)
