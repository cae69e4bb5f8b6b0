/*
 * Holds host bubble overrides where null means unset; merge layers another override on top, taking
 * each of its fields that presentOrNull keeps and otherwise this one's, so the later override
 * wins.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

/** Host overrides with all-nullable fields. */
data class NCWBubbleConfigOverride(
    val borderRadius: String? = null,
    val timeStampColor: String? = null
) : NCWOverrideFieldMergeable<NCWBubbleConfigOverride> {

    override fun merge(other: NCWBubbleConfigOverride): NCWBubbleConfigOverride = copy(
        borderRadius = presentOrNull(other.borderRadius) ?: borderRadius,
        timeStampColor = presentOrNull(other.timeStampColor) ?: timeStampColor
    )
}
