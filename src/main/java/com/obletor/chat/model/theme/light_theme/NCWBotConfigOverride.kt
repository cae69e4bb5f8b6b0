/*
 * Holds optional bot styling values and merges an override onto them field by field, so a partial
 * override replaces only the fields it sets.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable

data class NCWBotConfigOverride(
    val backgroundColor: String? = null,
    val botImage: String? = null,
    val quickReplyBackgroundColor: String? = null,
    val quickReplyBorderColor: String? = null,
    val quickReplyTextColor: String? = null,
    val textColor: String? = null
) : NCWOverrideFieldMergeable<NCWBotConfigOverride> {
    // Blank values in the override fall back to this instance's values
    override fun merge(other: NCWBotConfigOverride): NCWBotConfigOverride {
        // Each field takes the override's value when it is non-null and non-blank, and otherwise
        // keeps this one. For example, other.textColor = "  " with this.textColor = "#000000"
        // yields "#000000", and null in both stays null.
        return NCWBotConfigOverride(
            backgroundColor = other.backgroundColor?.takeIf { !it.isBlank() } ?: this.backgroundColor,
            botImage = other.botImage?.takeIf { !it.isBlank() } ?: this.botImage,
            quickReplyBackgroundColor = other.quickReplyBackgroundColor?.takeIf { !it.isBlank() } ?: this.quickReplyBackgroundColor,
            quickReplyBorderColor = other.quickReplyBorderColor?.takeIf { !it.isBlank() } ?: this.quickReplyBorderColor,
            quickReplyTextColor = other.quickReplyTextColor?.takeIf { !it.isBlank() } ?: this.quickReplyTextColor,
            textColor = other.textColor?.takeIf { !it.isBlank() } ?: this.textColor
        )
    }
}
