/*
 * Selects how NCWSecurityProcessor transforms text: unchanged, masked, sensitive values tokenized,
 * or fully encrypted. Both encrypting modes carry an optional wrapper that the processor passes
 * along with the encrypted output.
 */
package com.obletor.chat.utils.security

sealed class NCWSecurityProcessingMode {

    data object None : NCWSecurityProcessingMode()

    /** Masks the text with the provider's masking policy, if one is present. */
    data object MaskOnly : NCWSecurityProcessingMode()

    /** Replaces sensitive values with encrypted tokens (needs both a masking policy and a public key) */
    data class EncryptSensitiveValues(val wrapper: NCWTokenWrapper? = null) : NCWSecurityProcessingMode()

    /** Encrypts the entire string with RSA */
    data class EncryptWholeText(val wrapper: NCWTokenWrapper? = null) : NCWSecurityProcessingMode()

}
