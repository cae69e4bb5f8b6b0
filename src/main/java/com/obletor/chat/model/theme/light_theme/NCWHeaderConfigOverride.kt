/*
 * Holds an optional set of chat header settings, which Gson can fill from JSON and which also
 * accepts the alternate key spellings given for the two flags. Overrides combine through merge,
 * which takes each field from the argument when it has a value and otherwise keeps the receiver's,
 * so chaining merges lets later overrides win.
 */
package com.obletor.chat.model.theme.light_theme

import com.google.gson.annotations.SerializedName
import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

/**
 * Partial header override. All fields optional.
 */
data class NCWHeaderConfigOverride(
    val backgroundColor: String? = null,
    val gradientColors: List<String>? = null,
    val gradientDirection: Int? = null,
    val iconBackgroundColor: String? = null,

    @SerializedName(
        value = "isBackPressPopupEnabled",
        alternate = ["isBackPressPopupEnabed"])
    val isBackPressPopupEnabled: Boolean? = null,

    @SerializedName(
        value = "isGradientApplied",
        alternate = ["isGradientAppied"])
    val isGradientApplied: Boolean? = null,

    val logoImage: String? = null,
    val tintColor: String? = null,
    val enableCrossMinimizeButtons: Boolean? = null,
): NCWOverrideFieldMergeable<NCWHeaderConfigOverride> {
    /**
     * Merges this override with another.
     * @param other Another override to merge with. Fields that are "present" in [other] take precedence.
     * @return A new [NCWHeaderConfigOverride] with merged values.
     */
    override fun merge(other: NCWHeaderConfigOverride): NCWHeaderConfigOverride {
        // Strings and lists pass through presentOrNull before falling back, while Int and Boolean
        // fields fall back only on null. So a false isBackPressPopupEnabled in other replaces true
        // in this. If other.tintColor is null and this.tintColor is "#000000", the result keeps
        // "#000000".
        return NCWHeaderConfigOverride(
            backgroundColor = other.backgroundColor.presentOrNull() ?: this.backgroundColor,
            gradientColors = other.gradientColors.presentOrNull() ?: this.gradientColors,
            gradientDirection = other.gradientDirection ?: this.gradientDirection,
            iconBackgroundColor = other.iconBackgroundColor.presentOrNull() ?: this.iconBackgroundColor,
            isBackPressPopupEnabled = other.isBackPressPopupEnabled ?: this.isBackPressPopupEnabled,
            isGradientApplied = other.isGradientApplied ?: this.isGradientApplied,
            logoImage = other.logoImage.presentOrNull() ?: this.logoImage,
            tintColor = other.tintColor.presentOrNull() ?: this.tintColor,
            enableCrossMinimizeButtons = other.enableCrossMinimizeButtons ?: this.enableCrossMinimizeButtons,
        )
    }
}
