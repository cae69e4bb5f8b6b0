/*
 * Wraps a value as prefix + value + suffix. The two presets supply the masked-token formats.
 */
package com.obletor.chat.utils.security

data class NCWTokenWrapper(
    val prefix: String,
    val suffix: String
) {
    internal fun wrap(value: String): String =
        "$prefix$value$suffix"

    companion object {

        val TEXT_MASKED_TOKEN = NCWTokenWrapper(
            prefix = "text-masked-",
            suffix = "-masked-text"
        )

        val MASKED_TOKEN = NCWTokenWrapper(
            prefix = "masked-",
            suffix = "-masked"
        )
    }
}
