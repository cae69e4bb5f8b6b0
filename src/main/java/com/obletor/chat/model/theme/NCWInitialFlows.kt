/*
 * Pairs a header string with a list of flows, neither of which may be null.
 */
package com.obletor.chat.model.theme

data class NCWInitialFlows(
    val flows: List<NCWFlow>,
    val header: String
)
