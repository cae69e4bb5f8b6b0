/*
 * Wraps RecyclerView.onLayout so layout exceptions never leave it. An IndexOutOfBoundsException is
 * logged. A task is then posted that refreshes the adapter and notifies inconsistencyCallback.
 * Other exceptions are only logged.
 */
package com.obletor.chat.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.VoiceEngine.ErrorMessageAppender
import com.obletor.chat.utils.logger.NCWLogEngine

class NCWSafeRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Invoked only from the posted task, after notifyDataSetChanged returns without throwing.
     */
    var inconsistencyCallback: RecyclerViewInconsistencyCallback? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        try {
            super.onLayout(changed, left, top, right, bottom)
        } catch (e: IndexOutOfBoundsException) {
            NCWLogEngine.logError(
                "NCWSafeRecyclerView",
                "IndexOutOfBoundsException caught in onLayout: ${e.message}"
            )
            // Posting defers the refresh until the current layout pass has returned. RecyclerView
            // rejects notifyDataSetChanged while it is computing a layout.
            post {
                // The posted task runs outside the outer try, so it needs its own catch. If the
                // refresh throws, the callback is skipped.
                try {
                    // If the adapter has been cleared by then, nothing is refreshed, but the
                    // callback still runs.
                    adapter?.notifyDataSetChanged()
                    inconsistencyCallback?.onInconsistencyDetected()
                } catch (e: Exception) {
                    NCWLogEngine.logError(
                        "NCWSafeRecyclerView",
                        ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error refreshing adapter: "))
                    )
                }
            }
        } catch (e: Exception) {
            // Other layout failures are logged without a refresh or callback.
            NCWLogEngine.logError(
                "NCWSafeRecyclerView",
                ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Exception caught in onLayout: ")),
            )
        }
    }
}
