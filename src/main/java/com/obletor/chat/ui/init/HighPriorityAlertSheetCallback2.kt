/*
 * A no-argument function that returns Unit and has no effect.
 */
package com.obletor.chat.ui.init

internal object HighPriorityAlertSheetCallback2 : () -> Unit {
    override fun invoke() = Unit

}
