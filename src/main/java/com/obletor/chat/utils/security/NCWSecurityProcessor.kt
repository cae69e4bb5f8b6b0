/*
 * Applies one processing mode to a text, using the masking policy and public key from the
 * provider. The original text is always returned alongside the result. A missing policy or key
 * falls back to the unchanged text instead of failing.
 */
package com.obletor.chat.utils.security

class NCWSecurityProcessor(private val provider: NCWSecurityProvider) {

    suspend fun process(text: String, mode: NCWSecurityProcessingMode): NCWSecurityProcessedValue {
        return when (mode) {
            NCWSecurityProcessingMode.None -> {
                NCWSecurityProcessedValue(text, null, null, text)
            }

            NCWSecurityProcessingMode.MaskOnly -> {
                val policy = provider.maskingPolicy()
                // Without a policy, the masked text and the processed text both equal the input.
                val masked = if (policy != null) NCWMaskingEngine.mask(text, policy) else text
                NCWSecurityProcessedValue(text, masked, null, masked)
            }

            is NCWSecurityProcessingMode.EncryptWholeText -> {
                val pk = provider.publicKey() ?: return NCWSecurityProcessedValue(text, null, null, text)
                // Encryption errors, such as text too long for one RSA block, propagate to the
                // caller.
                val encrypted = NCWPemEncryption.encrypt(text, pk)
                // With no wrapper, the bare hex ciphertext is the result.
                val final = mode.wrapper?.wrap(encrypted) ?: encrypted
                NCWSecurityProcessedValue(text, null, final, final)
            }

            is NCWSecurityProcessingMode.EncryptSensitiveValues -> {
                val policy = provider.maskingPolicy()
                val pk = provider.publicKey()
                // This mode needs both, and if either is absent nothing is encrypted.
                if (policy == null || pk == null) {
                    NCWSecurityProcessedValue(text, null, null, text)
                } else {
                    val tokenized = NCWSensitiveReplacementEngine.replaceSensitiveValuesWithEncryptedTokens(
                        text,
                        policy,
                        pk,
                        mode.wrapper
                    )
                    // maskedText and encryptedText stay null here, so only processedText carries
                    // the tokenized result.
                    NCWSecurityProcessedValue(text, null, null, tokenized)
                }
            }
        }
    }


}
