/*
 * Just before the next draw, collapses the holder's source list to the height of its first item
 * and stores that height in the shared IntRef.
 */
package com.obletor.chat.ui.view

import android.view.ViewGroup
import android.view.ViewTreeObserver

import kotlin.jvm.internal.Ref

class LayoutAdjustPreDrawListener(
    private val holder: NCWChatAdapter.ResponseViewHolder,
    private val collapsedHeight: Ref.IntRef
) : ViewTreeObserver.OnPreDrawListener {

    /**
     * Removes itself first, so it runs only once; returning true lets this draw go ahead.
     */
    override fun onPreDraw(): Boolean {
        holder.sourceRecyclerView.viewTreeObserver.removeOnPreDrawListener(this)

        val firstChild =
            holder.sourceRecyclerView.findViewHolderForAdapterPosition(0)

        // If item 0 has no view holder yet, neither the IntRef nor the height changes.
        if (firstChild != null) {
            val itemView = firstChild.itemView
            val height = itemView.measuredHeight

            val lp = itemView.layoutParams as? ViewGroup.MarginLayoutParams
            // Example: a 120px item with 8px top and bottom margins gives 136.
            val margin = (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)

            collapsedHeight.element = height + margin

            holder.sourceRecyclerView.layoutParams.height = collapsedHeight.element
            holder.sourceRecyclerView.requestLayout()
        }

        return true
    }
}
