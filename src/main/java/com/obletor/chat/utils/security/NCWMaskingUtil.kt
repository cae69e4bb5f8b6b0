/*
 * Decides whether chat text goes through the security processor, and in which mode.
 * processMessageForSecurity returns two versions of an outgoing message: a masked one for display
 * and one with sensitive values encrypted for the payload. It returns the original text twice when
 * masking is off, the text is an event or blank, no processor exists, or the call comes from the
 * end-chat topic trigger. applyMaskingIfNeeded only masks the text of an existing message and
 * returns a copy.
 */
package com.obletor.chat.utils.security

import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.utils.NCWThemeUtils

internal object NCWMaskingUtil {

  data class ProcessedMessage(
    val uiText: String,
    val payloadText: String,
  )

  internal suspend fun processMessageForSecurity(messageContent: String,isFromTriggerTopicAtEndChat:Boolean): ProcessedMessage {
    if (isFromTriggerTopicAtEndChat) {
      return ProcessedMessage(messageContent, messageContent)
    }
    val securityProcessor = NCWSecurityManager.securityProcessor
    /**
     * Masking here needs theme data to be loaded with the flag set to true, so missing theme data
     * means no masking.
     */
    val isMaskingEnabled = NCWThemeUtils.themeData?.isSensitiveDataMaskingEnabled == true
    if (!isMaskingEnabled || !isEligibleForMasking(messageContent) || securityProcessor == null) {
      return ProcessedMessage(messageContent, messageContent)
    }
    val uiText = securityProcessor.process(
      messageContent,
      NCWSecurityProcessingMode.MaskOnly,
    ).processedText
    val payloadText = securityProcessor.process(
      messageContent,
      NCWSecurityProcessingMode.EncryptSensitiveValues(NCWTokenWrapper.TEXT_MASKED_TOKEN),
    ).processedText
    return ProcessedMessage(uiText = uiText, payloadText = payloadText)
  }


  /**
   * Applies sensitive data masking to a message based on theme configuration.
   */
  internal suspend fun applyMaskingIfNeeded(message: NCWMessage,themeData: NCWThemeResponse?): NCWMessage {
    // Null theme data counts as enabled here, and only an explicit false skips masking.
    val isMaskingEnabled = themeData?.isSensitiveDataMaskingEnabled != false
    if (!isMaskingEnabled) return message

    val originalText = message.message
    if (originalText.isNullOrBlank()) return message

    // Skip masking for event messages
    if (!isEligibleForMasking(originalText)) return message

    val securityProcessor = NCWSecurityManager.securityProcessor ?: return message
    val result = securityProcessor.process(
      text = originalText,
      mode = NCWSecurityProcessingMode.MaskOnly,
    )

    return message.copy(message = result.processedText)
  }

  internal fun isEligibleForMasking(message: String): Boolean {
    return !message.startsWith("event://;") && message.isNotBlank()
  }
}
