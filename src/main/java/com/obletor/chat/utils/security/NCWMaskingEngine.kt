/*
 * Masks text in passes. In each pass a detection regex finds candidate spans, and the paired
 * masking regex rewrites characters only inside those spans.
 */
package com.obletor.chat.utils.security

import com.obletor.chat.model.MaskingFieldSetting

/**
 * Internal regex masking engine for client-side sensitive data processing.
 */
internal object NCWMaskingEngine {

  internal fun mask(text: String, setting: MaskingFieldSetting): String {
    if (setting.detectionRegexes.isEmpty() || setting.maskingRegexes.isEmpty()) {
      return text
    }
    var result = text
    // The two lists are zipped, so extra entries in the longer list are ignored, and each pass
    // works on the output of the one before. For example, with detection \d{16}, masking
    // \d(?=\d{4}) and replacement *, 1234567812345678 becomes ************5678.
    for ((index, pair) in setting.detectionRegexes.zip(setting.maskingRegexes).withIndex()) {
      val (detectionPattern, maskingPattern) = pair
      val replacement = setting.redactionStrings.getOrNull(index) ?: "*"
      result = maskMatches(result, detectionPattern, maskingPattern, replacement)
    }
    return result
  }

  internal fun maskMatches(
    text: String,
    detectionPattern: String,
    maskingPattern: String,
    replacement: String,
  ): String {
    val detectionRegex = detectionPattern.toRegex()
    val maskingRegex = maskingPattern.toRegex()
    return detectionRegex.replace(text) { matchResult ->
      maskingRegex.replace(matchResult.value, replacement)
    }
  }
}
