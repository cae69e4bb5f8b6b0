/*
 * Holds the warning shown before a chat restart: its texts and the labels of its two buttons.
 */
package com.obletor.chat.model.theme

data class NCWShowWarning(
    val title: String? = null,
    val description: String? = null,
    val confirmButtonText: String? = null,
    val cancelButtonText: String? = null
)
