/*
 * Keeps exceptions thrown during layout or scrolling from leaving this LinearLayoutManager. During
 * layout, an IndexOutOfBoundsException goes to the optional inconsistencyCallback, and any other
 * exception is logged. A failed scrollToPosition is logged and the call returns normally.
 */
package com.obletor.chat.ui.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.VoiceEngine.ErrorMessageAppender
import com.obletor.chat.utils.logger.NCWLogEngine

class NCWSafeLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    /**
     * Set by the owner. While it is null, an IndexOutOfBoundsException during layout is swallowed
     * with no trace at all.
     */
    var inconsistencyCallback: RecyclerViewInconsistencyCallback? = null

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Reported only through the callback and never logged, unlike the branch below.
            inconsistencyCallback?.onInconsistencyDetected()

        } catch (e: Exception) {
            // Any other layout failure is logged and swallowed, and the callback is not invoked.
            NCWLogEngine.logError(
                "NCWSafeLinearLayoutManager",
                ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Exception caught in onLayoutChildren: ")),
            )
        }
    }

    override fun scrollToPosition(position: Int) {
        try {
            super.scrollToPosition(position)
        } catch (e: Exception) {
            // The requested position goes into the message so the failing scroll can be traced.
            NCWLogEngine.logError(
                "NCWSafeLinearLayoutManager",
                ErrorMessageAppender.appendErrorMessage(
                    e,
                    StringBuilder("Error scrolling to position ").append(position).append(": ")
                ),
            )
        }
    }
}
