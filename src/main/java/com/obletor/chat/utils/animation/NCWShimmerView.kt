/*
 * Draws a flat base rectangle and, over it, a soft white band that moves from left to right across
 * the view. One repeating animator updates a horizontal offset. Each frame then shifts a shared
 * gradient shader by that offset and redraws. The gradient is rebuilt whenever the view's size
 * changes. The animator is only started once width, visibility, window attachment and the
 * isShimmering flag all allow it.
 */
package com.obletor.chat.utils.animation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.google.common.annotations.VisibleForTesting
import com.obletor.chat.model.theme.NCWThemeManager

/**
 * Loading placeholder with a horizontal gradient sweep, rendered in a single
 * [onDraw] override (the gradient is applied via a [Shader] translated per
 * draw; no child [android.view.View]s are allocated).
 *
 * Lifecycle-aware: the [isShimmering] setter, [onVisibilityChanged],
 * [onAttachedToWindow], and [onDetachedFromWindow] all funnel through
 * [restartIfNeeded] (or stop directly) so the [android.animation.ValueAnimator]
 * only runs while the view is both visible AND attached to a window.
 */
class NCWShimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Setting true does not start the sweep by itself; it starts only if the view is also sized,
     * visible and attached.
     */
    var isShimmering: Boolean = false
        set(value) {
            field = value
            restartIfNeeded()
        }

    /**
     * A running animator keeps the duration it was started with, so a change restarts it from the
     * left edge, but only where restartIfNeeded allows a sweep.
     */
    var shimmerDurationMs: Long = 1800L
        set(value) {
            field = value
            if (isShimmering) {
                stopAnimation()
                restartIfNeeded()
            }
        }

    private val basePaint: Paint = Paint().apply {
        // The theme is read once, when the view is built.
        color = if (NCWThemeManager.isDarkTheme()) SHIMMER_BASE_DARK else SHIMMER_BASE_LIGHT
    }

    private val gradientMatrix = Matrix()
    private var shader: Shader? = null
    private var translateX: Float = 0f

    private var animator: ValueAnimator? = null
    private var attachedToWindow: Boolean = false

    private val highlightPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The gradient spans exactly one view width, with transparent ends and a peak in the middle. A
     * zero-sized view clears the shader, so onDraw paints only the base.
     */
    private fun rebuildShader(width: Int, height: Int) {
        if (width <= 0 || height <= 0) {
            shader = null
            return
        }
        // 127 of 255 makes a white peak about half opaque.
        val peak = Color.argb(HIGHLIGHT_ALPHA, 255, 255, 255)
        shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            0f,
            intArrayOf(Color.TRANSPARENT, peak, Color.TRANSPARENT),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        // onDraw moves this same shader instance through its local matrix.
        highlightPaint.shader = shader
    }

    private fun restartIfNeeded() {
        if (!isShimmering || width <= 0 || visibility != VISIBLE || !attachedToWindow) {
            stopAnimation()
            return
        }
        // Repeated calls, for example from a size change, leave a running sweep where it is.
        if (animator?.isRunning == true) {
            return
        }
        startAnimation()
    }

    fun startAnimation() {
        // Cancelling first ensures only one animator ever updates translateX.
        stopAnimation()
        val targetWidth = width.toFloat()
        if (targetWidth <= 0f) {
            return
        }
        // The offset runs from -width to +width. With width 300, the band's peak moves from -150,
        // off the left edge, to 450, off the right edge. It crosses the centre at offset 0. CLAMP
        // fills the area outside the band with transparent, so nothing shows there.
        val anim = ValueAnimator.ofFloat(-targetWidth, targetWidth).apply {
            duration = shimmerDurationMs
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { update ->
                translateX = update.animatedValue as Float
                invalidate()
            }
        }
        anim.start()
        animator = anim
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient's length depends on the width, so it is rebuilt here. A width that becomes
        // positive may also allow the sweep to start.
        rebuildShader(w, h)
        restartIfNeeded()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag must be set before restartIfNeeded, which checks it.
        attachedToWindow = true
        restartIfNeeded()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
        stopAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This also fires when an ancestor's visibility changes.
        restartIfNeeded()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), basePaint)
        // The base is drawn first, so without a shader a plain placeholder still shows.
        val sh = shader ?: return
        gradientMatrix.reset()
        gradientMatrix.setTranslate(translateX, 0f)
        sh.setLocalMatrix(gradientMatrix)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), highlightPaint)
    }

    /**
     * Reports whether an animator exists and is running.
     */
    @VisibleForTesting
    internal fun isAnimatingForTest(): Boolean = animator?.isRunning == true

    @VisibleForTesting
    internal fun basePaintColorForTest(): Int = basePaint.color

    companion object {
        /**
         * Alpha channel of the highlight peak, from 0 to 255.
         */
        private const val HIGHLIGHT_ALPHA: Int = 127
        // Opaque base colors.
        private const val SHIMMER_BASE_LIGHT: Int = 0xFFD1D1D6.toInt()
        private const val SHIMMER_BASE_DARK: Int = 0xFF3A3A3C.toInt()
    }
}
