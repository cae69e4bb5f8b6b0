/*
 * Holds an enabled flag together with its launch button settings.
 */
package com.obletor.chat.model.theme

data class NCWKnowledgeAI(
    val isEnabled: Boolean,
    val launchButton: NCWLaunchButton
)
