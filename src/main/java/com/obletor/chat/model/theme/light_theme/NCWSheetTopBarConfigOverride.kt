/*
 * Holds optional colour overrides for a sheet's top bar and layers one set of overrides over
 * another.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWSheetTopBarConfigOverride(
    val backgroundColor: String? = null,
    val tintColor: String? = null,
    val iconBackgroundColor: String? = null
) : NCWOverrideFieldMergeable<NCWSheetTopBarConfigOverride> {
    /**
     * Each field takes the value from other when presentOrNull yields non-null, and otherwise
     * keeps this one; copy returns a new instance and leaves both inputs unchanged.
     */
    override fun merge(other: NCWSheetTopBarConfigOverride) = copy(
        backgroundColor = other.backgroundColor.presentOrNull() ?: backgroundColor,
        tintColor = other.tintColor.presentOrNull() ?: tintColor,
        iconBackgroundColor = other.iconBackgroundColor.presentOrNull() ?: iconBackgroundColor,
    )
}
