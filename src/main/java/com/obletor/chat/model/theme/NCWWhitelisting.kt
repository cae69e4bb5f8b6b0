/*
 * Holds the whitelisting switch and a domains list typed Any, so entries are unconstrained.
 */
package com.obletor.chat.model.theme

data class NCWWhitelisting(val domains: List<Any>, val enabled: Boolean)
