/*
 * A no-argument function that returns Unit and has no effect.
 */
package com.obletor.chat.ui.init

internal object HighPriorityAlertCancelCallback : () -> Unit {
    override fun invoke() = Unit

}
