/*
 * Encrypts every regex match in a text with a public key and substitutes the optionally wrapped
 * ciphertext back in place.
 */
package com.obletor.chat.utils.security

import com.obletor.chat.model.MaskingFieldSetting
import java.security.PublicKey

object NCWSensitiveReplacementEngine {
    /**
     * Replaces sensitive values in [text] with encrypted representations generated using [publicKey].
     *
     * Each unique sensitive value is encrypted with [NCWPemEncryption] and substituted
     * back into the original text. Encrypted values may optionally be wrapped with
     * [NCWTokenWrapper] before replacement (for example, to produce masked token
     * formats such as <code>masked-&lt;encrypted&gt;-masked</code>).
     *
     * Duplicate sensitive values are processed only once to avoid redundant encryption.
     *
     * @param text the input string containing sensitive values
     * @param setting masking schema containing detection regex patterns
     * @param publicKey public key used to encrypt detected values
     * @param wrapper optional token wrapper applied to encrypted values
     * @return the original text with all detected sensitive values replaced with encrypted tokens
     */
    internal fun replaceSensitiveValuesWithEncryptedTokens(
        text: String,
        setting: MaskingFieldSetting,
        publicKey: PublicKey,
        wrapper: NCWTokenWrapper?
    ): String {
        // With no patterns, the text comes back unchanged and nothing is encrypted.
        if (setting.detectionRegexes.isEmpty()) return text

        // Insertion order is first-found order.
        val replacements = LinkedHashMap<String, String>()
        for (regexPattern in setting.detectionRegexes) {
            val regex = Regex(regexPattern)

            // Every pattern searches the original text, not text that has already been replaced.
            for (match in regex.findAll(text)) {
                val sensitive = match.value
                if (replacements.containsKey(sensitive)) continue

                val encrypted = NCWPemEncryption.encrypt(sensitive, publicKey)
                // With no wrapper, the raw ciphertext is the token; MASKED_TOKEN turns C into
                // masked-C-masked.
                val finalToken = wrapper?.wrap(encrypted) ?: encrypted
                replacements[sensitive] = finalToken
            }
        }

        // One pass over the original text, trying longer values first, so a value inside a longer
        // one or inside an earlier token is left alone. For example, a value that appears three
        // times gets one encryption and three identical tokens.
        if (replacements.isEmpty()) return text
        val anyValue = Regex(replacements.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) })
        return anyValue.replace(text) { replacements.getValue(it.value) }
    }
}
