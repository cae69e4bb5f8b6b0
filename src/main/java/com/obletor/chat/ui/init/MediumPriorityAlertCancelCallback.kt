/*
 * A no-argument function with an empty body that does nothing.
 */
package com.obletor.chat.ui.init

internal object MediumPriorityAlertCancelCallback : () -> Unit {
    override fun invoke() = Unit
}
