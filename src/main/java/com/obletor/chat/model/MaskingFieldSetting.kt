/*
 * The bot's masking policy: regexes that find sensitive values, regexes that pick the part of each
 * match to mask, and the string each pair masks with (by index).
 */
package com.obletor.chat.model

data class MaskingFieldSetting(
    val detectionRegexes: List<String> = emptyList(),
    val maskingRegexes: List<String> = emptyList(),
    val redactionStrings: List<String> = emptyList()
)
