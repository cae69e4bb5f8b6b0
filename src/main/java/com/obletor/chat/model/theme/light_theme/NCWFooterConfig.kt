/*
 * Holds the footer's resolved colours, branding, input box and voice-typing indicator settings,
 * read by Gson and layered like the other configs: mergeFallback keeps this config's values and
 * fills gaps from a fallback, mergeWith lets a host override's present values win, and default()
 * builds the base from NCWFooterDefaults. The flags and the radius can stay null after merging,
 * so readers use the resolved getters.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * All twenty-one fields start from NCWFooterDefaults. Only isFooterHidden,
 * isObletorBrandingEnabled and inputBoxCornerRadius are nullable, and a merge can leave them null;
 * every other field is a non-null String. The data-class copy is what both merges below build
 * their results with.
 */
data class NCWFooterConfig(
    val backgroundColor: String = NCWFooterDefaults.backgroundColor,
    val inputBoxBackgroundColor: String = NCWFooterDefaults.inputBoxBackgroundColor,
    val inputBoxTextColor: String = NCWFooterDefaults.inputBoxTextColor,
    val isFooterHidden: Boolean? = NCWFooterDefaults.isFooterHidden,
    val isObletorBrandingEnabled: Boolean? = NCWFooterDefaults.isObletorBrandingEnabled,
    val obletorBrandingText: String = NCWFooterDefaults.obletorBrandingText,
    val obletorBrandingTextColor: String = NCWFooterDefaults.obletorBrandingTextColor,
    val tintColor: String = NCWFooterDefaults.tintColor,
    val iconBackgroundColor: String = NCWFooterDefaults.backgroundColor,
    val sendButtonBackgroundColor: String = NCWFooterDefaults.sendButtonBackgroundColor,
    val sendButtonColor: String = NCWFooterDefaults.sendButtonColor,
    val micButtonColor: String = NCWFooterDefaults.micButtonColor,
    val micButtonBackgroundColor: String = NCWFooterDefaults.micButtonBackgroundColor,
    val inputBoxPlaceholderColor: String = NCWFooterDefaults.inputBoxPlaceholderColor,
    val inputBoxBorderColor: String = NCWFooterDefaults.inputBoxBorderColor,
    val inputBoxDisabledBorderColor: String = NCWFooterDefaults.inputBoxDisabledBorderColor,
    val inputBoxDisabledBackgroundColor: String = NCWFooterDefaults.inputBoxDisabledBackgroundColor,
    val inputBoxCornerRadius: Float? = NCWFooterDefaults.inputBoxCornerRadius,
    val voiceTypingIndicatorBackgroundColor: String = NCWFooterDefaults.voiceTypingIndicatorBackgroundColor,
    val voiceTypingIndicatorAnimationColor: String = NCWFooterDefaults.voiceTypingIndicatorAnimationColor,
    val voiceTypingIndicatorTextColor: String = NCWFooterDefaults.voiceTypingIndicatorTextColor
) : NCWServerFallbackMergeable<NCWFooterConfig> {

    // A null flag, which both merges can pass through when neither side sets it, falls back to the
    // default here. So readers always get a plain Boolean.
    val resolvedIsFooterHidden: Boolean
        get() = isFooterHidden ?: NCWFooterDefaults.isFooterHidden

    // Works like resolvedIsFooterHidden: null means the default branding switch.
    val resolvedIsObletorBrandingEnabled: Boolean
        get() = isObletorBrandingEnabled ?: NCWFooterDefaults.isObletorBrandingEnabled

    // A null radius from the merges becomes the default Float. A radius explicitly set to 0f is
    // kept, because only null falls through.
    val resolvedInputBoxCornerRadius: Float
        get() = inputBoxCornerRadius ?: NCWFooterDefaults.inputBoxCornerRadius

    // This config has priority and the fallback only fills gaps. Strings go through presentOrNull,
    // and the fallback's value is taken only when that returns null. The two flags and the radius
    // use a plain null check, so false or 0f here still wins. Example: here isFooterHidden = false
    // and inputBoxCornerRadius = null, fallback has true and 8f; the result is false and 8f.
    override fun mergeFallback(fallback: NCWFooterConfig?): NCWFooterConfig {
        // Without a fallback the same instance comes back, and no copy is made.
        if (fallback == null) return this
        // copy gives a new object, and neither this config nor the fallback is changed. Adding a
        // field to the constructor means adding a line here and in mergeWith, or that field keeps
        // this config's value silently.
        return copy(
            backgroundColor = backgroundColor.presentOrNull() ?: fallback.backgroundColor,
            inputBoxBackgroundColor = inputBoxBackgroundColor.presentOrNull() ?: fallback.inputBoxBackgroundColor,
            inputBoxTextColor = inputBoxTextColor.presentOrNull() ?: fallback.inputBoxTextColor,
            isFooterHidden = isFooterHidden ?: fallback.isFooterHidden,
            isObletorBrandingEnabled = isObletorBrandingEnabled ?: fallback.isObletorBrandingEnabled,
            obletorBrandingText = obletorBrandingText.presentOrNull() ?: fallback.obletorBrandingText,
            obletorBrandingTextColor = obletorBrandingTextColor.presentOrNull() ?: fallback.obletorBrandingTextColor,
            tintColor = tintColor.presentOrNull() ?: fallback.tintColor,
            iconBackgroundColor = iconBackgroundColor.presentOrNull() ?: fallback.iconBackgroundColor,
            sendButtonBackgroundColor = sendButtonBackgroundColor.presentOrNull() ?: fallback.sendButtonBackgroundColor,
            sendButtonColor = sendButtonColor.presentOrNull() ?: fallback.sendButtonColor,
            micButtonColor = micButtonColor.presentOrNull() ?: fallback.micButtonColor,
            micButtonBackgroundColor = micButtonBackgroundColor.presentOrNull() ?: fallback.micButtonBackgroundColor,
            inputBoxPlaceholderColor = inputBoxPlaceholderColor.presentOrNull() ?: fallback.inputBoxPlaceholderColor,
            inputBoxBorderColor = inputBoxBorderColor.presentOrNull() ?: fallback.inputBoxBorderColor,
            inputBoxDisabledBorderColor = inputBoxDisabledBorderColor.presentOrNull() ?: fallback.inputBoxDisabledBorderColor,
            inputBoxDisabledBackgroundColor = inputBoxDisabledBackgroundColor.presentOrNull() ?: fallback.inputBoxDisabledBackgroundColor,
            inputBoxCornerRadius = inputBoxCornerRadius ?: fallback.inputBoxCornerRadius,
            voiceTypingIndicatorBackgroundColor = voiceTypingIndicatorBackgroundColor.presentOrNull() ?: fallback.voiceTypingIndicatorBackgroundColor,
            voiceTypingIndicatorAnimationColor = voiceTypingIndicatorAnimationColor.presentOrNull() ?: fallback.voiceTypingIndicatorAnimationColor,
            voiceTypingIndicatorTextColor = voiceTypingIndicatorTextColor.presentOrNull() ?: fallback.voiceTypingIndicatorTextColor
        )
    }

    // This reverses mergeFallback's priority: a host override's value replaces this config's
    // wherever presentOrNull (for strings) or the null check (for the flags and the radius) lets
    // it through. Example: a host override setting only sendButtonColor and isFooterHidden = false
    // changes just those two fields, even if this config had isFooterHidden = true.
    internal fun mergeWith(hostOverride: NCWFooterConfigOverride?): NCWFooterConfig {
        // A null override returns this instance unchanged, so calling mergeWith without host
        // settings costs nothing.
        val host = hostOverride ?: return this
        // Each field falls back to this config's own value, never to NCWFooterDefaults. A field
        // absent on both sides therefore keeps whatever the earlier layers produced.
        return copy(
            backgroundColor = host.backgroundColor.presentOrNull() ?: backgroundColor,
            inputBoxBackgroundColor = host.inputBoxBackgroundColor.presentOrNull() ?: inputBoxBackgroundColor,
            inputBoxTextColor = host.inputBoxTextColor.presentOrNull() ?: inputBoxTextColor,
            isFooterHidden = host.isFooterHidden ?: isFooterHidden,
            isObletorBrandingEnabled = host.isObletorBrandingEnabled ?: isObletorBrandingEnabled,
            obletorBrandingText = host.obletorBrandingText.presentOrNull() ?: obletorBrandingText,
            obletorBrandingTextColor = host.obletorBrandingTextColor.presentOrNull() ?: obletorBrandingTextColor,
            tintColor = host.tintColor.presentOrNull() ?: tintColor,
            iconBackgroundColor = host.iconBackgroundColor.presentOrNull() ?: iconBackgroundColor,
            sendButtonBackgroundColor = host.sendButtonBackgroundColor.presentOrNull() ?: sendButtonBackgroundColor,
            sendButtonColor = host.sendButtonColor.presentOrNull() ?: sendButtonColor,
            micButtonColor = host.micButtonColor.presentOrNull() ?: micButtonColor,
            micButtonBackgroundColor = host.micButtonBackgroundColor.presentOrNull() ?: micButtonBackgroundColor,
            inputBoxPlaceholderColor = host.inputBoxPlaceholderColor.presentOrNull() ?: inputBoxPlaceholderColor,
            inputBoxBorderColor = host.inputBoxBorderColor.presentOrNull() ?: inputBoxBorderColor,
            inputBoxDisabledBorderColor = host.inputBoxDisabledBorderColor.presentOrNull() ?: inputBoxDisabledBorderColor,
            inputBoxDisabledBackgroundColor = host.inputBoxDisabledBackgroundColor.presentOrNull() ?: inputBoxDisabledBackgroundColor,
            inputBoxCornerRadius = host.inputBoxCornerRadius ?: inputBoxCornerRadius,
            voiceTypingIndicatorBackgroundColor = host.voiceTypingIndicatorBackgroundColor.presentOrNull() ?: voiceTypingIndicatorBackgroundColor,
            voiceTypingIndicatorAnimationColor = host.voiceTypingIndicatorAnimationColor.presentOrNull() ?: voiceTypingIndicatorAnimationColor,
            voiceTypingIndicatorTextColor = host.voiceTypingIndicatorTextColor.presentOrNull() ?: voiceTypingIndicatorTextColor
        )
    }

    // default() is the base the layers start from; mergeFallback and mergeWith are then applied on
    // top of it.
    companion object {
        /**
         * The no-argument constructor gives every field its NCWFooterDefaults value. This includes
         * the three nullable ones, which are non-null here and become null only through copy.
         */
        fun default(): NCWFooterConfig = NCWFooterConfig()
    }
}
