/*
 * Parses footer status text ignoring case and surrounding whitespace.
 */
package com.obletor.chat.model.theme

enum class NCWFooterStatus {
    HIDDEN,
    DISABLED;

    companion object {
        fun fromRaw(raw: String?): NCWFooterStatus? {
            val normalized = raw?.trim()?.lowercase().orEmpty()
            if (normalized.isEmpty()) return null
            // Blank or unmatched text returns null.
            return entries.firstOrNull { it.name.lowercase() == normalized }
        }
    }
}
