/*
 * Holds optional overrides for the chat footer's colors, branding, input box and voice-typing
 * indicator. Overrides are layered with merge, where the receiver is the base and the argument is
 * applied on top. Each call builds a new instance and leaves both inputs unchanged. Every field
 * follows the same fallback rule, so the order of merges decides which layer wins.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * All properties are nullable with null defaults, so a caller can set only the fields it wants to
 * override. A null means this layer has no value for that field.
 */
data class NCWFooterConfigOverride(
    val backgroundColor: String? = null,
    val inputBoxBackgroundColor: String? = null,
    val inputBoxTextColor: String? = null,
    val isFooterHidden: Boolean? = null,
    val isObletorBrandingEnabled: Boolean? = null,
    val obletorBrandingText: String? = null,
    val obletorBrandingTextColor: String? = null,
    val tintColor: String? = null,
    val iconBackgroundColor: String? = null,
    val sendButtonBackgroundColor: String? = null,
    val sendButtonColor: String? = null,
    val micButtonColor: String? = null,
    val micButtonBackgroundColor: String? = null,
    val inputBoxPlaceholderColor: String? = null,
    val inputBoxBorderColor: String? = null,
    val inputBoxDisabledBorderColor: String? = null,
    val inputBoxDisabledBackgroundColor: String? = null,
    val inputBoxCornerRadius: Float? = null,
    val voiceTypingIndicatorBackgroundColor: String? = null,
    val voiceTypingIndicatorAnimationColor: String? = null,
    val voiceTypingIndicatorTextColor: String? = null
) : NCWOverrideFieldMergeable<NCWFooterConfigOverride> {

    /**
     * Calls chain left to right, so base.merge(a).merge(b) lets b win over a wherever b supplies a
     * value. For example, a base with isFooterHidden = true merged with other isFooterHidden =
     * false gives false, because the elvis falls back only on null. Likewise, other
     * inputBoxCornerRadius = null with a base of 8f keeps 8f.
     */
    override fun merge(other: NCWFooterConfigOverride): NCWFooterConfigOverride {
        // String fields pass through presentOrNull before the elvis, so any value from other that
        // presentOrNull maps to null counts as absent and the receiver's value is kept. The two
        // Boolean fields and the Float radius skip that step.
        return NCWFooterConfigOverride(
            backgroundColor = other.backgroundColor.presentOrNull() ?: this.backgroundColor,
            inputBoxBackgroundColor = other.inputBoxBackgroundColor.presentOrNull() ?: this.inputBoxBackgroundColor,
            inputBoxTextColor = other.inputBoxTextColor.presentOrNull() ?: this.inputBoxTextColor,
            isFooterHidden = other.isFooterHidden ?: this.isFooterHidden,
            isObletorBrandingEnabled = other.isObletorBrandingEnabled ?: this.isObletorBrandingEnabled,
            obletorBrandingText = other.obletorBrandingText.presentOrNull() ?: this.obletorBrandingText,
            obletorBrandingTextColor = other.obletorBrandingTextColor.presentOrNull() ?: this.obletorBrandingTextColor,
            tintColor = other.tintColor.presentOrNull() ?: this.tintColor,
            iconBackgroundColor = other.iconBackgroundColor.presentOrNull() ?: this.iconBackgroundColor,
            sendButtonBackgroundColor = other.sendButtonBackgroundColor.presentOrNull() ?: this.sendButtonBackgroundColor,
            sendButtonColor = other.sendButtonColor.presentOrNull() ?: this.sendButtonColor,
            micButtonColor = other.micButtonColor.presentOrNull() ?: this.micButtonColor,
            micButtonBackgroundColor = other.micButtonBackgroundColor.presentOrNull() ?: this.micButtonBackgroundColor,
            inputBoxPlaceholderColor = other.inputBoxPlaceholderColor.presentOrNull() ?: this.inputBoxPlaceholderColor,
            inputBoxBorderColor = other.inputBoxBorderColor.presentOrNull() ?: this.inputBoxBorderColor,
            inputBoxDisabledBorderColor = other.inputBoxDisabledBorderColor.presentOrNull() ?: this.inputBoxDisabledBorderColor,
            inputBoxDisabledBackgroundColor = other.inputBoxDisabledBackgroundColor.presentOrNull() ?: this.inputBoxDisabledBackgroundColor,
            inputBoxCornerRadius = other.inputBoxCornerRadius ?: this.inputBoxCornerRadius,
            voiceTypingIndicatorBackgroundColor = other.voiceTypingIndicatorBackgroundColor.presentOrNull() ?: this.voiceTypingIndicatorBackgroundColor,
            voiceTypingIndicatorAnimationColor = other.voiceTypingIndicatorAnimationColor.presentOrNull() ?: this.voiceTypingIndicatorAnimationColor,
            voiceTypingIndicatorTextColor = other.voiceTypingIndicatorTextColor.presentOrNull() ?: this.voiceTypingIndicatorTextColor
        )
    }
}
