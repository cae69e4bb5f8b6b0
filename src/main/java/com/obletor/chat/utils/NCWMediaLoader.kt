/*
 * Loads images with Glide along two paths, each reporting the outcome to optional success and
 * failure callbacks. The first is an extension on NCWAdaptiveImageView that records a cache key as
 * the view tag and drives the view's own loading, fallback and loaded states. The second is
 * loadShimmerOnly, which turns a shimmer view on and then waits until a plain ImageView has been
 * measured. It pins that ImageView to its measured size and requests an image of exactly that
 * size, hiding the shimmer on either outcome.
 */
package com.obletor.chat.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.obletor.chat.utils.animation.NCWShimmerView

object NCWMediaLoader {

    /**
     * Needs a measured view, so the request size and pinned layout size come from the real
     * on-screen dimensions.
     */
    private fun lockSizeThenLoad(
        context: Context,
        imageView: ImageView,
        shimmerView: NCWShimmerView,
        source: Any?,
        placeholderRes: Int?,
        fallbackImage: Drawable?,
        callbacks: NCWMediaLoadCallbacks
    ) {
        val width = imageView.width
        val height = imageView.height

        // Not measured yet: retry once the view has been laid out
        if (width <= 0 || height <= 0) {
            // The posted task runs after the current layout pass and calls this method again. It
            // keeps re-posting until both width and height are positive.
            imageView.post {
                lockSizeThenLoad(
                    context,
                    imageView,
                    shimmerView,
                    source,
                    placeholderRes,
                    fallbackImage,
                    callbacks
                )
            }
            return
        }

        // Lock the layout size to the measured size
        val lp = imageView.layoutParams
        // Layout params are only reassigned when they differ, since each assignment triggers a new
        // layout. For example, a wrap_content width of -2 measured at 300 becomes a fixed 300, so
        // a later image cannot resize the view.
        if (lp.width != width || lp.height != height) {
            lp.width = width
            lp.height = height
            imageView.layoutParams = lp
        }

        Glide.with(context)
            .load(source)
            .apply {
                // Makes Glide decode to the measured pixel size, for example 300x200, instead of
                // the source's full size.
                override(width, height)
                placeholderRes?.let { placeholder(it) }
                fallbackImage?.let { error(it) }
            }
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    shimmerView.visibility = View.GONE
                    shimmerView.isShimmering = false
                    callbacks.onFailure?.invoke()
                    // Returning false lets Glide go on and show the error drawable, if one was
                    // set, in the ImageView.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    shimmerView.visibility = View.GONE
                    shimmerView.isShimmering = false
                    callbacks.onSuccess?.invoke(resource)
                    // Returning false lets Glide set the resource on the ImageView itself.
                    return false
                }
            })
            .into(imageView)
    }

    internal fun NCWAdaptiveImageView.loadMedia(
        request: NCWMediaLoadRequest,
        callbacks: NCWMediaLoadCallbacks = NCWMediaLoadCallbacks()
    ) {
        // Destructuring is positional, following the component order of NCWMediaLoadRequest.
        // Reordering that class's properties would silently swap these values.
        val (context, source, cacheKey, constrainView, resizeToAspectRatio, useFrameTime, skipIfSameTag, placeholder, frameTime) = request

        // Skip if this key is already loaded into the view
        if (skipIfSameTag && tag == cacheKey && state == NCWAdaptiveImageView.State.LOADED) {
            return
        }

        // The tag is stored before loading so the next call can compare its key against it.
        tag = cacheKey
        reset()
        constrainView?.let { constrainWidth(it) }
        beginLoading(cacheKey, resizeToAspectRatio)

        val builder = Glide.with(context).load(source)

        placeholder?.let { builder.placeholder(it) }

        // Glide's frame option takes a time in microseconds and selects that frame from a video
        // source.
        if (useFrameTime) {
            val options = RequestOptions().frame(frameTime)
            builder.apply(options)
        }

        builder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                showFallback()
                callbacks.onFailure?.invoke()
                // Returning true stops Glide from touching the target, so the fallback shown here
                // is the only failure display.
                return true
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Glide will not set this drawable itself because true is returned below, so it is
                // applied here. Drawables without an intrinsic size report -1 for these values.
                applyLoadedImage(resource, resource.intrinsicWidth, resource.intrinsicHeight, cacheKey)
                callbacks.onSuccess?.invoke(resource)
                return true
            }
        }).into(this@loadMedia.imageView)
    }

    /**
     * Shimmer-only loader (no AdaptiveImageView)
     */
    internal fun loadShimmerOnly(
        request: NCWShimmerLoadRequest,
        callbacks: NCWMediaLoadCallbacks = NCWMediaLoadCallbacks()
    ) {
        val (context, imageView, shimmerView, source, placeholderRes, fallbackImage) = request

        // The shimmer starts before the size wait, so it stays visible through any layout delay.
        shimmerView.visibility = View.VISIBLE
        shimmerView.isShimmering = true

        lockSizeThenLoad(
            context = context,
            imageView = imageView,
            shimmerView = shimmerView,
            source = source,
            placeholderRes = placeholderRes,
            fallbackImage = fallbackImage,
            callbacks = callbacks
        )
    }
}
