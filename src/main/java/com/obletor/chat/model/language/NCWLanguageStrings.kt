/*
 * The chat's strings in one language, as the backend sends them: the end-chat texts, the labels of
 * the form fields and the inactivity overlay.
 */
package com.obletor.chat.model.language

data class NCWLanguageStrings(
    val endChat: NCWEndChat? = null,
    val formFields: List<NCWFormField>? = null,
    val inactiveOverlay: NCWInactiveOverlay? = null
)
