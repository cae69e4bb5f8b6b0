/*
 * A no-argument function with an empty body that does nothing.
 */
package com.obletor.chat.ui.init

internal object MediumPriorityAlertSheetCallback1 : () -> Unit {
    override fun invoke() = Unit
}
