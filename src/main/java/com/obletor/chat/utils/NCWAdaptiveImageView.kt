/*
 * Sizes an image container from a reference width and the image's width-to-height ratio, and shows
 * a shimmer placeholder while the image loads. Callers drive a small state machine: `beginLoading`
 * applies a cached or default ratio, then `applyLoadedImage` or `showFallback` ends the load, and
 * `reset` returns to idle. Each transition writes `state` and `currentRatio`, requests layout and
 * runs `applyStatePresentation`, which swaps the shimmer and image visibility and fires
 * `heightDidChange`. `onMeasure` turns the reference width, fraction, caps and ratio into an exact
 * size for both children. The ratios are stored in `AspectRatioCache`, one map shared by every
 * instance.
 */
package com.obletor.chat.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.obletor.chat.utils.animation.NCWShimmerView
import java.util.HashMap
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Adaptive image view.
 *
 * It resizes to fit a narrow dimension (width) while keeping the aspect ratio of the image,
 * which helps to dynamically size image cells without knowing the actual dimensions of the image.
 *
 * If `resizesToAspectRatio` is set to true, calling `applyLoadedImage` will apply the image's
 * aspect ratio and invalidate the layout. Every state change informs the owner via
 * `heightDidChange()` so the layout of the enclosing cell can update.
 *
 * Attach to a reference view's width using `constrainWidth(referenceView, fraction, maxWidthPx)`,
 * which will constrain the width to a fraction of that view's width, with an absolute maximum.
 *
 * During `beginLoading(cacheKey)` (which should be called before the async image load request is
 * initiated) the previously cached or default aspect ratio will be applied to minimize/eliminate
 * resizing of images.
 */
class NCWAdaptiveImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // MARK: - State

    enum class State { IDLE, LOADING, LOADED, FAILED }

    // MARK: - Sub-views

    /** The underlying image view. Access via `imageView` for content mode, scale type, etc. */
    val imageView: AppCompatImageView = AppCompatImageView(context).apply {
        // Both children fill the container, but `onMeasure` and `onLayout` set their sizes
        // explicitly, so these params matter mostly to the parent's child handling.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private val shimmerView: NCWShimmerView = NCWShimmerView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        visibility = View.GONE
    }

    // MARK: - Init

    init {
        addView(imageView)
        // Added after the image view, so the shimmer draws on top of it whenever both are visible.
        addView(shimmerView)
    }

    // MARK: - Configuration

    /** Maximum height for the image view, even if the aspect ratio indicates a larger size. */
    var maxHeightPx: Float = defaultMaxHeightPx(context)

    /** Maximum width for the image view, even if the aspect ratio indicates a larger size. */
    private var maxWidthPx: Float = defaultMaxWidthPx(context)

    // MARK: - State

    /** The fraction of the reference view's width the image should use (max). */
    private var widthFraction: Float = defaultWidthFraction(context)

    /**
     * Zero means no reference width is known yet, and `onMeasure` then falls back to the incoming
     * width spec.
     */
    private var referenceWidthPx: Float = 0f

    /**
     * Width divided by height, so 0.75 means the view is taller than it is wide.
     */
    private var currentRatio: Float = DEFAULT_ASPECT_RATIO
    private var resizesToAspectRatio: Boolean = true

    /** Current loading state of the view. */
    var state: State = State.IDLE
        private set

    /**
     * Called after every presentation state change (loading, loaded, fallback, reset) so the
     * enclosing list view can relayout.
     */
    var heightDidChange: (() -> Unit)? = null

    /**
     * Image shown when loading fails. Leave unset to show nothing on failure.
     */
    var fallbackImage: Drawable? = null
        set(value) {
            field = value
            // The drawable is swapped at once only while the fallback is showing; otherwise
            // `showFallback` applies the new value later.
            if (state == State.FAILED) imageView.setImageDrawable(value)
        }

    /**
     * Square-side size (px) used while showing the fallback, so the failure placeholder is a
     * bounded square instead of spanning the full width at the default 4:3 ratio. Defaults to
     * 200dp. Triggers a relayout if currently showing a fallback.
     */
    var fallbackSizePx: Float = dpToPx(context, DEFAULT_FALLBACK_SIZE_DP)
        set(value) {
            field = value
            // Only the failed state measures from this value, so the other states need no
            // relayout.
            if (state == State.FAILED) requestLayout()
        }

    /**
     * No backing field: reads and writes go straight to the shimmer view.
     */
    var shimmerDurationMs: Long
        get() = shimmerView.shimmerDurationMs
        set(value) { shimmerView.shimmerDurationMs = value }

    // MARK: - Presentation

    private fun applyStatePresentation() {
        // Only the loading state shows the shimmer, and the image view is hidden then, so a
        // drawable from an earlier load never shows through the placeholder.
        shimmerView.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        shimmerView.isShimmering = state == State.LOADING
        imageView.visibility = if (state == State.LOADING) View.GONE else View.VISIBLE
        // Fires on every call, even when the measured size will not change.
        heightDidChange?.invoke()
    }

    // MARK: - Width constraining

    /**
     * Constrains the width to a fraction of the reference view's width.
     *
     * @param referenceView the enclosing list/reference view to constrain against.
     * @param fraction fraction of the reference width (default depends on device type).
     * @param maxWidthPx absolute maximum width in pixels (default depends on device type).
     */
    fun constrainWidth(
        referenceView: View,
        fraction: Float = defaultWidthFraction(context),
        maxWidthPx: Float = defaultMaxWidthPx(context)
    ) {
        widthFraction = fraction
        this.maxWidthPx = maxWidthPx

        // A width of zero usually means the reference view has not been laid out yet.
        val ref = referenceView.width
        if (ref > 0) {
            referenceWidthPx = ref.toFloat()
            requestLayout()
        } else {
            // Deferred until the reference view's next message loop turn; if its width is still
            // zero then, `onMeasure` uses the measure spec instead.
            referenceView.post {
                referenceWidthPx = referenceView.width.toFloat()
                requestLayout()
            }
        }
    }

    // MARK: - Loading Lifecycle

    /**
     * Starts the loading process, applying a cached or default aspect ratio to minimize layout
     * changes.
     *
     * @param cacheKey stable identifier used for aspect ratio caching.
     * @param resizesToAspectRatio if true, resize image view after image is set to match aspect
     *   ratio of image; otherwise keep flexible and just aspect-fit.
     */
    fun beginLoading(cacheKey: String? = null, resizesToAspectRatio: Boolean = true) {
        this.resizesToAspectRatio = resizesToAspectRatio
        // The state is set before presentation so that `applyStatePresentation` shows the shimmer.
        state = State.LOADING

        // When resizing is off, `currentRatio` keeps its earlier value, either the last applied
        // ratio or the default.
        if (resizesToAspectRatio) {
            // A cache miss or a null key falls back to 0.75, so an image seen before reopens at
            // its stored size and avoids a second resize.
            currentRatio = cacheKey?.let { AspectRatioCache.get(it) } ?: DEFAULT_ASPECT_RATIO
            requestLayout()
        }
        applyStatePresentation()
    }

    /**
     * Sets the loaded image and adjusts display size based on the aspect ratio of the given
     * image dimensions. Falls back if the height is not positive.
     *
     * @param drawable the loaded image.
     * @param imageWidthPx intrinsic image width in pixels.
     * @param imageHeightPx intrinsic image height in pixels.
     * @param cacheKey stable identifier used to store the aspect ratio.
     */
    fun applyLoadedImage(
        drawable: Drawable,
        imageWidthPx: Int,
        imageHeightPx: Int,
        cacheKey: String? = null
    ) {
        // A zero width does not come here; it reaches `effectiveRatio`, which returns 1.
        if (imageHeightPx <= 0) {
            showFallback()
            return
        }
        val ratio = effectiveRatio(imageWidthPx.toFloat(), imageHeightPx.toFloat())
        // The clamped ratio is cached even when this view ignores it, so later views that do
        // resize can use it.
        if (cacheKey != null) AspectRatioCache.put(cacheKey, ratio)
        if (resizesToAspectRatio) {
            currentRatio = ratio
            requestLayout()
        }
        state = State.LOADED
        // The drawable is set before the visibility update, so the image view becomes visible with
        // the new content.
        imageView.setImageDrawable(drawable)
        applyStatePresentation()
    }

    /**
     * Shows the fallback image (or nothing if `fallbackImage` is null).
     * Invalidates layout and informs the enclosing cell of the size change.
     */
    fun showFallback() {
        state = State.FAILED
        imageView.setImageDrawable(fallbackImage)
        // Needed because `onMeasure` switches to the square branch once the state is FAILED.
        requestLayout()
        applyStatePresentation()
    }

    /** Resets to idle state and the default aspect ratio. */
    fun reset() {
        state = State.IDLE
        currentRatio = DEFAULT_ASPECT_RATIO
        requestLayout()
        applyStatePresentation()
    }

    // MARK: - Layout

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // While showing the fallback, render as a bounded square rather than full-width 4:3.
        if (state == State.FAILED && resizesToAspectRatio) {
            // At a density of 3, the default 200dp becomes 600px, giving a 600×600 view.
            val side = fallbackSizePx.roundToInt()
            setMeasuredDimension(side, side)
            measureChildren(
                MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
            )
            return
        }

        // The reference width set by `constrainWidth` wins over the parent's offered width.
        val ref = if (referenceWidthPx > 0f) referenceWidthPx
                  else MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val desiredWidth = widthFraction * ref
        // The third bound keeps the implied height within `maxHeightPx`. Example: reference 1000,
        // fraction 0.65, a 756 cap, max height 1008 and ratio 0.75 give min(650, 756, 756) = 650.
        val cappedWidth = min(min(desiredWidth, maxWidthPx), maxHeightPx * currentRatio)
        // Continuing the example: 650 / 0.75 ≈ 866.7, below 1008, so the height rounds to 867. A
        // ratio of 2 would give 325.
        val height = min(cappedWidth / currentRatio, maxHeightPx)

        val w = cappedWidth.roundToInt()
        val h = height.roundToInt()
        setMeasuredDimension(w, h)
        // Children get exact specs so the image and shimmer match the computed box.
        measureChildren(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Both children get the full local bounds, ignoring their own measured sizes.
        val w = r - l
        val h = b - t
        imageView.layout(0, 0, w, h)
        shimmerView.layout(0, 0, w, h)
    }

    // MARK: - Companion

    companion object {
        /** Default width-to-height ratio applied when no cached or loaded ratio is available. */
        private const val DEFAULT_ASPECT_RATIO: Float = 3f / 4f

        /** Default fallback square side when showing the failed/placeholder image. */
        private const val DEFAULT_FALLBACK_SIZE_DP: Float = 200f

        /**
         * Source sides below one pixel count as degenerate.
         */
        private const val MINIMUM_SOURCE_DIMENSION: Float = 1f
        /**
         * Ratios above 20 or below 1/20 (0.05) are treated as degenerate.
         */
        private const val EXTREME_RATIO_THRESHOLD: Float = 20f

        /** Device-type detection based on the smallest screen width. */
        private fun isTablet(context: Context): Boolean =
            context.resources.configuration.smallestScreenWidthDp >= 600

        private fun dpToPx(context: Context, dp: Float): Float =
            dp * context.resources.displayMetrics.density

        // Device-type-driven defaults

        fun defaultWidthFraction(context: Context): Float =
            if (isTablet(context)) 0.50f else 0.65f

        /**
         * On a 1080px-wide phone this gives 0.70 × 1080 = 756px; a 1600px tablet gives 960px.
         */
        fun defaultMaxWidthPx(context: Context): Float {
            val screenWidth = context.resources.displayMetrics.widthPixels.toFloat()
            return (if (isTablet(context)) 0.60f else 0.70f) * screenWidth
        }

        /**
         * 756 / 0.75 = 1008px on that phone, so a default-ratio image at full width just reaches
         * the height cap.
         */
        fun defaultMaxHeightPx(context: Context): Float =
            defaultMaxWidthPx(context) / DEFAULT_ASPECT_RATIO

        /**
         * Returns the effective width-to-height aspect ratio for a source image of the given size.
         *
         * Guards against degenerate inputs (dimensions below one pixel, extreme ratios) by
         * returning a square ratio of 1.
         */
        fun effectiveRatio(width: Float, height: Float): Float {
            // For example, a 0.5×100 source yields a square ratio.
            if (width < MINIMUM_SOURCE_DIMENSION || height < MINIMUM_SOURCE_DIMENSION) {
                return 1f
            }
            return effectiveRatio(width / height)
        }

        fun effectiveRatio(ratio: Float): Float {
            // A 4000×100 banner (40) or a 100×4000 strip (0.025) falls outside the band and
            // becomes 1; 1600×900 (≈1.78) passes unchanged.
            if (ratio <= 0f || ratio > EXTREME_RATIO_THRESHOLD || ratio < 1f / EXTREME_RATIO_THRESHOLD) {
                return 1f
            }
            return ratio
        }
    }

    // MARK: - Aspect Ratio Cache

    /** Keeps width-to-height ratios per stable key so re-entering a cell sizes instantly. */
    object AspectRatioCache {
        /**
         * One map shared by all instances; a later `put` for the same key overwrites, and nothing
         * here removes entries.
         */
        private val map = HashMap<String, Float>()
        fun get(key: String): Float? = map[key]
        fun put(key: String, ratio: Float) { map[key] = ratio }
    }
}
