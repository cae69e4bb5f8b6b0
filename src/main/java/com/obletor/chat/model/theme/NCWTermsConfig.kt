/*
 * Holds the terms entries, exposes the first active, unarchived one, and merges by taking the new
 * list wholesale.
 */
package com.obletor.chat.model.theme

data class NCWTermsConfig(
    val terms: List<NCWTermItem> = emptyList()
) {
    val activeTerm: NCWTermItem?
        get() = terms.firstOrNull { it.isActive && !it.isArchived }

    fun mergeWith(newConfig: NCWTermsConfig): NCWTermsConfig = copy(terms = newConfig.terms)
}
