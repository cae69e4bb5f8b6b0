/*
 * Holds one form field's key, its label and its placeholder text.
 */
package com.obletor.chat.model.language

data class NCWFormField(
    val field: String,
    val label: String,
    val placeholder: String
)
