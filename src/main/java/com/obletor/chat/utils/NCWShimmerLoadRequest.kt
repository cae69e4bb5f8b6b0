/*
 * Groups what a shimmer image load needs: the target view, the shimmer view, an untyped source,
 * and an optional placeholder resource and fallback drawable.
 */
package com.obletor.chat.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.obletor.chat.utils.animation.NCWShimmerView

data class NCWShimmerLoadRequest(
    val context: Context,
    val imageView: ImageView,
    val shimmerView: NCWShimmerView,
    val source: Any?,
    val placeholderRes: Int? = null,
    val fallbackImage: Drawable? = null
)
