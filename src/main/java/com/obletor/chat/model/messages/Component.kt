/*
 * One component of a custom form: a text input or, with type "file", an upload whose config lists
 * the attachment types (extensions) it accepts. Its value is sent under its output name.
 */
package com.obletor.chat.model.messages

data class Component(
    val type: String? = null,
    val label: String? = null,
    val output: String? = null,
    val config: ComponentConfig? = null
)

data class ComponentConfig(
    val attachmentTypes: List<String>? = null
)
