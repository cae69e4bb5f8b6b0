/*
 * Smooth scroller that brings the target view's bottom flush with the list's bottom edge.
 */
package com.obletor.chat.ui.view

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller

class BottomSmoothScroller(context: Context) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_END
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Fixed milliseconds per pixel, ignoring screen density; 1000 px of linear travel takes
        // about 200 ms.
        return 0.2f // movement Speed
    }
}
