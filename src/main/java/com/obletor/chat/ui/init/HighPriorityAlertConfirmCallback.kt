/*
 * A no-argument function whose invocation does nothing at all.
 */
package com.obletor.chat.ui.init

internal object HighPriorityAlertConfirmCallback : () -> Unit {
    override fun invoke() = Unit
}
