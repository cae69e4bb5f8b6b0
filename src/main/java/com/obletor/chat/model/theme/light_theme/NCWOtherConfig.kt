/*
 * Holds theme colours and flags for the light theme's secondary UI, and combines several sources
 * into one config. mergeFallback fills gaps in this instance from a fallback, so this instance
 * wins. mergeWith works the other way: it applies an override on top of this instance, so the
 * override wins. Derived getters then turn nullable or missing fields into concrete values for
 * rendering. Each merge returns a new copy and leaves the receiver unchanged, so merges can be
 * chained in any order the caller needs.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.NCWServerFallbackMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * Last-resort colour for the confirm button text when confirmButtonTextColor has no present value.
 */
private const val BLACK_COLOR = "#000000"

data class NCWOtherConfig(
    val titleColor: String = NCWOtherDefaults.titleColor,
    val pillTextColor: String = NCWOtherDefaults.pillTextColor,
    val pillBackgroundColor: String = NCWOtherDefaults.pillBackgroundColor,
    val pillCornerRadius: Float? = NCWOtherDefaults.pillCornerRadius,
    val descriptionColor: String = NCWOtherDefaults.descriptionColor,
    val backgroundColor: String = NCWOtherDefaults.backgroundColor,
    val downloadTranscriptColor: String = NCWOtherDefaults.downloadTranscriptColor,
    val confirmButtonTextColor: String = NCWOtherDefaults.confirmButtonTextColor,
    val disabledButtonTextColor: String = NCWOtherDefaults.disabledButtonTextColor,
    val openLinkInWebview: Boolean? = NCWOtherDefaults.openLinkInWebview,
    val returnLaterEnabled: Boolean? = NCWOtherDefaults.returnLaterEnabled,
    val sheetTopBarConfig: NCWSheetTopBarConfig? = NCWSheetTopBarConfig(),
    val showBottomSheetHalfView: Boolean? = NCWOtherDefaults.showBottomSheetHalfView,
) : NCWServerFallbackMergeable<NCWOtherConfig> {

    val actualConfirmButtonTextColor: String
        get() = confirmButtonTextColor.presentOrNull() ?: BLACK_COLOR

    /**
     * Resolves in three steps: the disabled colour if present, else the confirm colour passed
     * through NCWAppUtils.withAlpha with 0.7f, else a fixed grey.
     */
    val disabledButtonBaseColor: String
        get() = disabledButtonTextColor.presentOrNull()
            ?: confirmButtonTextColor.presentOrNull()
                ?.let { NCWAppUtils.withAlpha(it, 0.7f) }
            ?: "#333333"

    /**
     * Falls back to true directly when the field is null, rather than reading NCWOtherDefaults.
     */
    val isReturnLaterEnabled: Boolean
        get() = returnLaterEnabled ?: true

    val resolvedOpenLinkInWebview: Boolean
        get() = openLinkInWebview ?: NCWOtherDefaults.openLinkInWebview

    /**
     * For example, with pillCornerRadius null this returns NCWOtherDefaults.pillCornerRadius.
     */
    val resolvedPillCornerRadius: Float
        get() = pillCornerRadius ?: NCWOtherDefaults.pillCornerRadius

    /**
     * Fields from this instance take precedence, and the fallback fills only the gaps. For
     * example, if pillCornerRadius is null here and 8f in the fallback, the result holds 8f.
     * showBottomSheetHalfView is not listed in the copy, so the result keeps this instance's
     * value.
     */
    override fun mergeFallback(fallback: NCWOtherConfig?): NCWOtherConfig {
        // A null fallback leaves nothing to fill, so the receiver is returned as is.
        val fallback = fallback ?: return this

        return copy(
            titleColor = titleColor.presentOrNull() ?: fallback.titleColor,
            pillTextColor = pillTextColor.presentOrNull() ?: fallback.pillTextColor,
            pillBackgroundColor = pillBackgroundColor.presentOrNull() ?: fallback.pillBackgroundColor,
            pillCornerRadius = pillCornerRadius ?: fallback.pillCornerRadius,
            descriptionColor = descriptionColor.presentOrNull() ?: fallback.descriptionColor,
            backgroundColor = backgroundColor.presentOrNull() ?: fallback.backgroundColor,
            downloadTranscriptColor = downloadTranscriptColor.presentOrNull() ?: fallback.downloadTranscriptColor,
            confirmButtonTextColor = confirmButtonTextColor.presentOrNull() ?: fallback.confirmButtonTextColor,
            disabledButtonTextColor = disabledButtonTextColor.presentOrNull() ?: fallback.disabledButtonTextColor,
            openLinkInWebview = openLinkInWebview ?: fallback.openLinkInWebview,
            returnLaterEnabled = returnLaterEnabled ?: fallback.returnLaterEnabled,
            sheetTopBarConfig = when {
                // Only when both sides have a top-bar config are they merged field by field.
                // Otherwise, whichever side is non-null is taken whole.
                sheetTopBarConfig != null && fallback.sheetTopBarConfig != null -> sheetTopBarConfig.mergeFallback(fallback.sheetTopBarConfig)
                sheetTopBarConfig != null -> sheetTopBarConfig
                else -> fallback.sheetTopBarConfig
            },
        )
    }

    /**
     * The override's present values replace this instance's values, and missing override fields
     * keep the current values. This is the reverse precedence of mergeFallback.
     */
    internal fun mergeWith(override: NCWOtherConfigOverride?): NCWOtherConfig {
        if (override == null) return this

        return copy(
            titleColor = override.titleColor.presentOrNull() ?: titleColor,
            pillTextColor = override.pillTextColor.presentOrNull() ?: pillTextColor,
            pillBackgroundColor = override.pillBackgroundColor.presentOrNull() ?: pillBackgroundColor,
            pillCornerRadius = override.pillCornerRadius ?: pillCornerRadius,
            descriptionColor = override.descriptionColor.presentOrNull() ?: descriptionColor,
            backgroundColor = override.backgroundColor.presentOrNull() ?: backgroundColor,
            downloadTranscriptColor = override.downloadTranscriptColor.presentOrNull() ?: downloadTranscriptColor,
            confirmButtonTextColor = override.confirmButtonTextColor.presentOrNull() ?: confirmButtonTextColor,
            disabledButtonTextColor = override.disabledButtonTextColor.presentOrNull() ?: disabledButtonTextColor,
            openLinkInWebview = override.openLinkInWebview ?: openLinkInWebview,
            returnLaterEnabled = override.returnLaterEnabled ?: returnLaterEnabled,
            sheetTopBarConfig = when {
                // Applies the override onto the existing top-bar config so that its unset fields
                // survive.
                sheetTopBarConfig != null && override.sheetTopBarConfig != null ->
                    sheetTopBarConfig.mergeWith(override.sheetTopBarConfig)
                // With no top-bar config here, the override is applied over a default-constructed
                // NCWSheetTopBarConfig instead.
                override.sheetTopBarConfig != null ->
                    NCWSheetTopBarConfig().mergeWith(override.sheetTopBarConfig)
                else -> sheetTopBarConfig
            },
        )
    }

    companion object {
        /**
         * Builds every listed field from NCWOtherDefaults with a fresh top-bar config.
         * showBottomSheetHalfView takes its constructor default.
         */
        fun default(): NCWOtherConfig = NCWOtherConfig(
            titleColor = NCWOtherDefaults.titleColor,
            pillTextColor = NCWOtherDefaults.pillTextColor,
            pillBackgroundColor = NCWOtherDefaults.pillBackgroundColor,
            pillCornerRadius = NCWOtherDefaults.pillCornerRadius,
            descriptionColor = NCWOtherDefaults.descriptionColor,
            backgroundColor = NCWOtherDefaults.backgroundColor,
            downloadTranscriptColor = NCWOtherDefaults.downloadTranscriptColor,
            confirmButtonTextColor = NCWOtherDefaults.confirmButtonTextColor,
            disabledButtonTextColor = NCWOtherDefaults.disabledButtonTextColor,
            openLinkInWebview = NCWOtherDefaults.openLinkInWebview,
            returnLaterEnabled = NCWOtherDefaults.returnLaterEnabled,
            sheetTopBarConfig = NCWSheetTopBarConfig(),
        )
    }
}
