/*
 * Holds one form field's identifier, type, label, placeholder and validation strings.
 */
package com.obletor.chat.model.theme

data class NCWFormField(
    val field: String,
    val fieldType: String,
    val label: String,
    val placeholder: String,
    val validations: List<String>
)
