/*
 * Describes one media load: its source, cache key, target view, sizing, video frame and
 * placeholder.
 */
package com.obletor.chat.utils

import android.content.Context
import android.view.View

/**
 * When no cacheKey is given, it defaults to the source's toString, so a null source gives a null
 * key.
 */
internal data class NCWMediaLoadRequest(
    val context: Context,
    val source: Any?,   // required
    val cacheKey: String? = source?.toString(),
    val referenceView: View? = null,
    val resizeToAspectRatio: Boolean = true,
    val isVideo: Boolean = false,
    val skipIfUnchanged: Boolean = false,
    val placeholderRes: Int? = null,
    val videoFrameTimeUs: Long = 1_000L
)
