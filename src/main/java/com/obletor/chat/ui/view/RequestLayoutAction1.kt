/*
 * Asks the given item view for a new layout pass when invoked.
 */
package com.obletor.chat.ui.view

import android.view.View

internal class RequestLayoutAction1(
    private val itemView: View) : () -> Unit {
    override fun invoke() {
        itemView.requestLayout()
    }
}
