/*
 * Smooth scroller that aligns the target view's top with the list's top edge.
 */
package com.obletor.chat.ui.view

import android.content.Context

import androidx.recyclerview.widget.LinearSmoothScroller

class StartSnapSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }
}
