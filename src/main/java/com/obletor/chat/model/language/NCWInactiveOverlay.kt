/*
 * Holds the inactive overlay's description plus the restart and resume button captions.
 */
package com.obletor.chat.model.language

data class NCWInactiveOverlay(
    val descriptionText: String,
    val restartButtonText: String,
    val resumeButtonText: String
)
