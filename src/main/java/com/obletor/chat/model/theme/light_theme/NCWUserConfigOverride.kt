/*
 * Holds optional user colour overrides; merge layers a newer override over an older one field by
 * field, yielding a new instance.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWUserConfigOverride(
    val backgroundColor: String? = null,
    val textColor: String? = null
) : NCWOverrideFieldMergeable<NCWUserConfigOverride> {

    /**
     * Each field takes other's value when presentOrNull returns it, otherwise keeps this one's;
     * other.textColor null keeps this textColor.
     */
    override fun merge(other: NCWUserConfigOverride): NCWUserConfigOverride {
        return NCWUserConfigOverride(
            backgroundColor = other.backgroundColor.presentOrNull() ?: backgroundColor,
            textColor = other.textColor.presentOrNull() ?: textColor
        )
    }
}
