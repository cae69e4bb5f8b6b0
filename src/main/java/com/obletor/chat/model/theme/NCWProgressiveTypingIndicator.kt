/*
 * Carries typing-indicator settings, most of them nullable with preset defaults; only
 * safeGradientColors computes anything, and each TypingConfigItem pairs an optional duration with
 * optional text.
 */
package com.obletor.chat.model.theme

data class NCWProgressiveTypingIndicator(
    val enabled: Boolean? = null,
    val isGradientEnabled: Boolean? = null,
    val gradientColors: List<String>? = null,
    val color: String? = DEFAULT_INDICATOR_COLOR,
    val textColor: String? = DEFAULT_INDICATOR_COLOR,
    val textShimmerColor: String? = "#000000",
    val minTime: Int? = 1500,
    val delayBetweenCharacterWhileStreaming: Int = 40,
    val config: List<TypingConfigItem>? = null,
) {
    /**
     * Treats a null or empty list the same way: either yields two copies of the default color, so
     * callers always get at least two entries.
     */
    val safeGradientColors: List<String>
        get() = gradientColors.takeUnless { it.isNullOrEmpty() }
            ?: listOf(DEFAULT_INDICATOR_COLOR, DEFAULT_INDICATOR_COLOR)

    data class TypingConfigItem(
        val duration: Int? = null,
        val text: String? = null,
    )

    companion object {
        private const val DEFAULT_INDICATOR_COLOR = "#4970FF"
    }
}
