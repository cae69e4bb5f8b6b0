/*
 * One entry of a custom form's schema list, parsed with Gson (FormSchemaListType): a titled group
 * of components.
 */
package com.obletor.chat.model.messages

data class FormSchema(
    val title: String? = null,
    val components: List<Component>? = null
)
