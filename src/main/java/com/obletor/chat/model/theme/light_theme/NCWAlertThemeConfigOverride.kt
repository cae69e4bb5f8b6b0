/*
 * Holds an alert theme override in which each severity slot may be null, meaning not set. Merging
 * two overrides gives precedence to the argument's values.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable

data class NCWAlertThemeConfigOverride(
    val highAlertConfig: NCWAlertItemThemeConfigOverride? = null,
    val mediumAlertConfig: NCWAlertItemThemeConfigOverride? = null
) : NCWOverrideFieldMergeable<NCWAlertThemeConfigOverride> {
    /**
     * Example for one slot: ours A and other null gives A; ours null and other B gives B; both set
     * gives A.merge(B), and the item type decides the nested precedence.
     */
    override fun merge(other: NCWAlertThemeConfigOverride): NCWAlertThemeConfigOverride {
        // Both present: merge; otherwise the other side wins when set, else keep ours
        return NCWAlertThemeConfigOverride(
            highAlertConfig = if (highAlertConfig != null && other.highAlertConfig != null)
                highAlertConfig.merge(other.highAlertConfig)
            else other.highAlertConfig ?: highAlertConfig,
            mediumAlertConfig = if (mediumAlertConfig != null && other.mediumAlertConfig != null)
                mediumAlertConfig.merge(other.mediumAlertConfig)
            else other.mediumAlertConfig ?: mediumAlertConfig
        )
    }
}
