/*
 * Holds a state flag that defaults to false and a re-enable timeout that defaults to 5.0.
 */
package com.obletor.chat.model.theme

data class NCWDisableInputOnSend(
    val state:Boolean = false,
    val reenableTimeout:Double = 5.0
)
