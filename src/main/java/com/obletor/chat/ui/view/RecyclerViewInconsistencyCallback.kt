/*
 * Told by NCWSafeRecyclerView and NCWSafeLinearLayoutManager when the list's layout found the
 * adapter out of step with its data.
 */
package com.obletor.chat.ui.view

fun interface RecyclerViewInconsistencyCallback {
    fun onInconsistencyDetected()
}
