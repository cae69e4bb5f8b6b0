/*
 * Describes a partial set of theme settings for the "other" area, where any field may be absent,
 * and combines two such sets so that a later layer overrides an earlier one field by field. String
 * colors pass through presentOrNull before falling back, while the corner radius and the two flags
 * fall back only when null. The nested top bar override is merged recursively rather than
 * replaced.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * Every field defaults to null, so an empty instance merged in as other leaves the receiver's
 * values unchanged.
 */
data class NCWOtherConfigOverride(
    val titleColor: String? = null,
    val pillTextColor: String? = null,
    val pillBackgroundColor: String? = null,
    val pillCornerRadius: Float? = null,
    val descriptionColor: String? = null,
    val backgroundColor: String? = null,
    val downloadTranscriptColor: String? = null,
    val confirmButtonTextColor: String? = null,
    val disabledButtonTextColor: String? = null,
    val openLinkInWebview: Boolean? = null,
    val returnLaterEnabled: Boolean? = null,
    val sheetTopBarConfig: NCWSheetTopBarConfigOverride? = null
) : NCWOverrideFieldMergeable<NCWOtherConfigOverride> {

    // Values present in other take precedence; nested top bar overrides are merged when both exist.
    override fun merge(other: NCWOtherConfigOverride) = NCWOtherConfigOverride(
        titleColor = other.titleColor.presentOrNull() ?: titleColor,
        pillTextColor = other.pillTextColor.presentOrNull() ?: pillTextColor,
        pillBackgroundColor = other.pillBackgroundColor.presentOrNull() ?: pillBackgroundColor,
        pillCornerRadius = other.pillCornerRadius ?: pillCornerRadius,
        descriptionColor = other.descriptionColor.presentOrNull() ?: descriptionColor,
        backgroundColor = other.backgroundColor.presentOrNull() ?: backgroundColor,
        downloadTranscriptColor = other.downloadTranscriptColor.presentOrNull() ?: downloadTranscriptColor,
        confirmButtonTextColor = other.confirmButtonTextColor.presentOrNull() ?: confirmButtonTextColor,
        disabledButtonTextColor = other.disabledButtonTextColor.presentOrNull() ?: disabledButtonTextColor,
        openLinkInWebview = other.openLinkInWebview ?: openLinkInWebview,
        returnLaterEnabled = other.returnLaterEnabled ?: returnLaterEnabled,
        sheetTopBarConfig = when {
            // When both sides have a top bar override, the nested merge runs field by field and
            // keeps the receiver's values wherever the other side lacks one.
            sheetTopBarConfig != null && other.sheetTopBarConfig != null -> sheetTopBarConfig.merge(other.sheetTopBarConfig)
            // When only other has a top bar override, it is taken whole; when neither has one, the
            // result stays null.
            other.sheetTopBarConfig != null -> other.sheetTopBarConfig
            else -> sheetTopBarConfig
        }
    )
}
