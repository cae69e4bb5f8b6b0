/*
 * Wraps a list of NCWOption values as plain data, with no logic of its own.
 */
package com.obletor.chat.model.theme

data class NCWQuickReply(
    val options: List<NCWOption>,
)
