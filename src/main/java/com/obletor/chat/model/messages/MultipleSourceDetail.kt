/*
 * One source cited by a multi-source answer: its title and link.
 */
package com.obletor.chat.model.messages

data class MultipleSourceDetail(
    val title: String? = null,
    val url: String? = null
)
