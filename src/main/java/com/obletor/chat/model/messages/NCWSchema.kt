/*
 * One field of an LLM schema form: its component and input type, the output key its value is sent
 * under, how it is masked, whether it is required, its labels and attributes such as placeholder.
 */
package com.obletor.chat.model.messages

data class NCWSchema(
    val type: String? = null,
    val componentName: String? = null,
    val output: String? = null,
    val maskType: String? = null,
    val required: Boolean? = null,
    val labels: List<String> = emptyList(),
    val attributes: List<NCWSchemaAttribute>? = null
)

data class NCWSchemaAttribute(
    val type: String? = null,
    val value: List<String>? = null
)
