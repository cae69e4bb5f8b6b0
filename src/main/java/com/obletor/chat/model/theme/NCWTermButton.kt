/*
 * Holds the labels of a terms entry's accept and decline buttons.
 */
package com.obletor.chat.model.theme

data class NCWTermButton(
    val confirmButtonText: String = "",
    val closeButtonText: String = ""
)
