/*
 * One component of a custom form; its config lists the attachment types (extensions) it accepts.
 */
package com.obletor.chat.model.messages

data class Component(
    val config: ComponentConfig? = null
)

data class ComponentConfig(
    val attachmentTypes: List<String>? = null
)
