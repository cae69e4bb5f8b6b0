/*
 * Drives a chat typing indicator on the main thread: a TextView types configured text segments one
 * character at a time, and a colored wave then sweeps across the finished text until that
 * segment's time runs out. A Lottie icon is tinted from the theme, either with a solid color or
 * with a gradient. Every step is a Runnable posted to one shared main-thread Handler, and each
 * Runnable captures the current session id. Calling resetTypingState bumps that id, so a new
 * playDurationTyping call makes every older loop stop at its next step. The state lives in this
 * object, so all TextViews share it.
 */
package com.obletor.chat.utils

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.view.animation.AccelerateDecelerateInterpolator
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.obletor.chat.model.theme.NCWProgressiveTypingIndicator
import com.obletor.chat.utils.logger.NCWLogEngine
import java.util.concurrent.atomic.AtomicInteger

object NCWTypingUtils {


    /**
     * All loops post here, so they run one at a time on the UI thread, and the unsynchronized
     * fields below are only touched from that thread.
     */
    private val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Holds the latest typing loop so that a reset can remove it from the Handler. The loop clears
     * it when it finishes or finds its session stale.
     */
    private var activeTypingRunnable: Runnable? = null
    /**
     * Holds the latest looping wave. Starting a new looping wave removes the previous one first.
     */
    private var activeWaveRunnable: Runnable? = null
    private const val WAVE_RUNNABLE_TAG = -2000971486
    /**
     * Session counter that every loop checks before each step. Only resetTypingState increments
     * it.
     */
    private val currentSessionId = AtomicInteger(0)

    /**
     * Starts one view-width to the left and transparent, then slides into place. A width of 0
     * means the view is not laid out yet, so the call retries from the view's message queue.
     */
    fun TextView.animateInFromLeft(duration: Long = 300L) {
        if (width == 0) {
            // The view keeps the pending retry under this key, so resetTypingState can remove it.
            val retry = Runnable { animateInFromLeft(duration) }
            setTag(SLIDE_IN_RUNNABLE_TAG, retry)
            post(retry)
            return
        }
        translationX = -width.toFloat()
        alpha = 0f
        animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(duration)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }


    /**
     * Paints the whole text in baseColor, then paints the window of up to waveSize characters
     * ending at waveIndex in waveColor. For "Hello" with waveSize 4 and waveIndex 1, the window is
     * 0..2 ("He"). With waveIndex 6 it is 3..5 ("lo"), and with waveIndex 8 it is 5..5, so no
     * character is highlighted.
     */
    fun TextView.setWaveColor(
        fullText: String,
        waveSize: Int = 4,
        waveIndex: Int = 0,
        baseColor: Int = Color.parseColor("#BBBBBB"),
        waveColor: Int = Color.BLACK
    ) {

        if (fullText.isEmpty()) {
            text = ""
            return
        }

        val span = SpannableStringBuilder(fullText)

        //  Apply base color
        span.setSpan(
            ForegroundColorSpan(baseColor),
            0,
            fullText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val start = (waveIndex - waveSize + 1).coerceAtLeast(0)
        val end = (waveIndex + 1).coerceAtMost(fullText.length)

        if (start < end) {
            span.setSpan(
                ForegroundColorSpan(waveColor),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        text = span
    }


    /**
     * Plays a single sweep. It is not stored in activeWaveRunnable, so only a session change can
     * stop it early. For "Hi" with waveSize 3, indexes 0 to 5 each draw a frame, and index 6
     * restores the plain text.
     */
    fun TextView.startWaveAnimation(
        fullText: String,
        waveSize: Int = 3,
        delay: Long = 50,
        baseColor: Int = Color.parseColor("#BBBBBB"),
        waveColor: Int = Color.BLACK
    ) {
        val capturedSessionId = currentSessionId.get()
        var index = 0

        val runnable = object : Runnable {
            override fun run() {

                if (capturedSessionId != currentSessionId.get()) {
                    return
                }

                // The extra waveSize steps let the window slide fully off the end before the plain
                // text is restored.
                if (index > fullText.length + waveSize) {

                    text = fullText
                    return
                }
                setWaveColor(
                    fullText,
                    waveSize,
                    index,
                    baseColor,
                    waveColor
                )
                index++
                mainHandler.postDelayed(this, delay)
            }

        }
        mainHandler.post(runnable)

    }

    /**
     * Repeats the sweep with a pause of cycleDelay between passes until totalDuration has passed
     * since this call, measured by the wall clock. It uses the same window math as setWaveColor.
     */
    fun TextView.startLoopingWaveAnimation(
        fullText: String,
        waveSize: Int = 3,
        delay: Long = 50,
        baseColor: Int = Color.parseColor("#6D6D6D"),
        waveColor: Int = Color.BLACK,
        totalDuration: Long,
        cycleDelay: Long = 1000
    ) {
        // Only one looping wave runs at a time, so any earlier one is cancelled here.
        activeWaveRunnable?.let { mainHandler.removeCallbacks(it) }
        activeWaveRunnable = null

        val capturedSessionId = currentSessionId.get()

        val startTime = System.currentTimeMillis()

        var index = 0

        val runnable = object : Runnable {
            override fun run() {
                if (capturedSessionId != currentSessionId.get()) {
                    return
                }

                // Empty text ends the loop on its first run.
                if (System.currentTimeMillis() - startTime >= totalDuration || fullText.isEmpty()) {

                    text = fullText
                    // The field is cleared only if this loop is still the latest one, so that a
                    // newer wave stays registered.
                    if (activeWaveRunnable == this) {
                        activeWaveRunnable = null
                    }
                    return
                }


                val span = SpannableStringBuilder(fullText)

                span.setSpan(
                    ForegroundColorSpan(baseColor),
                    0,
                    fullText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val start = (index - waveSize + 1).coerceAtLeast(0)

                val end = (index + 1).coerceAtMost(fullText.length)

                if (start < end) {
                    span.setSpan(
                        ForegroundColorSpan(waveColor),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                text = span

                index++

                val nextDelay = if (index > fullText.length + waveSize) {
                    index = 0
                    cycleDelay
                } else {
                    delay
                }

                // The next frame is posted only while this session is current.
                if (capturedSessionId == currentSessionId.get()) {
                    mainHandler.postDelayed(this, nextDelay)
                } else {
                    if (activeWaveRunnable == this) {
                        activeWaveRunnable = null
                    }
                }
            }
        }
        activeWaveRunnable = runnable
        mainHandler.post(runnable)
        // The view keeps a reference to the loop under this key, and resetTypingState clears it.
        setTag(WAVE_RUNNABLE_TAG, runnable)
    }

    /**
     * playDurationTyping sets this to false when it starts a run; the chat sets it when it takes the
     * typing row away, and the run then resets its view and stops at its next step.
     */
    internal var isLoaderRemoved = true


    /**
     * First does a full reset, then steps through the segments. An empty segment only waits. Any
     * other segment is typed at charDelayMs per character, then waves until its duration, counted
     * from the start of typing, has passed. Typing time counts against the duration. The text of
     * the last segment stays on screen.
     */
    internal fun TextView.playDurationTyping(
        cfg: NCWProgressiveTypingIndicator,
        imgBot: LottieAnimationView
    ) {

        resetTypingState()

        isLoaderRemoved = false


        applyGradientIfEnabled(imgBot)

        cfg.textColor?.let { setTextColor(Color.parseColor(it)) }


        // A null or empty config falls back to DEFAULT_SEGMENTS.
        val segments = cfg.config?.takeIf { it.isNotEmpty() } ?: DEFAULT_SEGMENTS


        text = ""

        val charDelayMs = cfg.delayBetweenCharacterWhileStreaming.toLong()
        // This is read after the reset has incremented the counter, so it belongs to this run
        // only.
        val sessionId = currentSessionId.get()

        var segmentIndex = 0
        var charIndex = 0
        var typedText = StringBuilder()

        var segmentStartTime = 0L   // for wave timing control


        val typingRunnable = object : Runnable {
            override fun run() {

                if (sessionId != currentSessionId.get()) {
                    if (activeTypingRunnable == this) {
                        activeTypingRunnable = null
                    }
                    return
                }

                if (isLoaderRemoved) {
                    resetTypingState()
                    return
                }

                // Past the last segment the loop stops posting.
                if (segmentIndex >= segments.size) {
                    if (activeTypingRunnable == this) {
                        activeTypingRunnable = null
                    }
                    return
                }

                val currentSegment = segments[segmentIndex]
                val segmentText = currentSegment.text ?: ""
                // A missing duration counts as 0.
                val durationMs = (currentSegment.duration ?: 0).toLong()



                // A charIndex of 0 marks the start of a segment. An empty segment advances
                // segmentIndex and leaves charIndex at 0, so the next segment also starts here.
                if (charIndex == 0) {

                    // An empty segment only waits for its duration
                    if (segmentText.isEmpty()) {
                        segmentIndex += 1
                        mainHandler.postDelayed(this, durationMs)
                        return
                    }
                    // The previous segment's wave stops here, so its last run cannot put its text
                    // back over this one. A fresh builder is needed because the previous segment's
                    // text is replaced, not appended to.
                    activeWaveRunnable?.let { mainHandler.removeCallbacks(it) }
                    activeWaveRunnable = null
                    typedText = StringBuilder()
                    text = ""

                    segmentStartTime = System.currentTimeMillis()

                    animateInFromLeft(250L)
                }

                if (charIndex < segmentText.length) {
                    typedText.append(segmentText[charIndex])
                    text = typedText.toString()
                    charIndex++


                    if (charIndex % 10 == 0) {
                        announceForAccessibility(typedText.toString())
                    }

                    mainHandler.postDelayed(this, charDelayMs)
                } else {

                    announceForAccessibility(segmentText)


                    val elapsed =
                        System.currentTimeMillis() - segmentStartTime

                    // With a duration of 3000 and about 960 ms of typing, remainingTime is about
                    // 2040, so the wave runs for about 2040 ms and the next segment is posted
                    // after the same delay. If typing took longer than the duration, this is 0.
                    val remainingTime =
                        (durationMs - elapsed).coerceAtLeast(0L)


                    if (remainingTime > 0) {

                        // These defaults are used when the theme supplies no colors.
                        val baseColor = Color.parseColor(cfg.textColor ?: "#4970FF")

                        val waveColor = Color.parseColor(cfg.textShimmerColor ?: "#000000")

                        // The wave runs as its own Runnable, and totalDuration limits it to the
                        // time that remains in this segment.
                        startLoopingWaveAnimation(
                            fullText = segmentText,
                            waveSize = 3,
                            delay = 50,
                            baseColor = baseColor,
                            waveColor = waveColor,
                            totalDuration = remainingTime // only until the segment duration ends
                        )
                    } else {
                        // No time is left, so the plain text is shown without a wave.
                        text = segmentText
                    }


                    segmentIndex++
                    charIndex = 0

                    // A remainingTime of 0 makes the next segment start on the next Handler turn.
                    mainHandler.postDelayed(this, remainingTime)
                }
            }
        }


        // The loop is registered before it is posted, so a reset can always find it.
        activeTypingRunnable = typingRunnable
        setTag(TYPING_RUNNABLE_TAG, typingRunnable)

        mainHandler.post(typingRunnable)
    }

    /**
     * A silent wait of 2 s, then three messages shown for 3 s, 5 s and 20 s.
     */
    private val DEFAULT_SEGMENTS = listOf(
        NCWProgressiveTypingIndicator.TypingConfigItem(2000, ""),
        NCWProgressiveTypingIndicator.TypingConfigItem(3000, "Looking into that now..."),
        NCWProgressiveTypingIndicator.TypingConfigItem(5000, "Gathering relevant information..."),
        NCWProgressiveTypingIndicator.TypingConfigItem(20000, "Almost there, just wrapping it up",)
    )


    /**
     * The key path "**" matches every layer, and SRC_IN replaces each layer's color while keeping
     * its alpha. If the hex string cannot be parsed, only a stack trace is printed and the
     * animation keeps its colors.
     */
    fun applySingleColorToLottie(view: LottieAnimationView, hexColor: String) {
        try {
            val color = Color.parseColor(hexColor)

            view.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                SimpleLottieValueCallback { info ->
                    PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Uses at most the first two colors. An invalid hex string throws from here, because nothing
     * catches it.
     */
    fun applyGradientToLottie(

        view: LottieAnimationView,
        hexColors: List<String>,
        keyPath: KeyPath = KeyPath("**", "Vector", "**")

    ) {
        val limitedColors = hexColors.take(2)

        val colorInts = limitedColors
            .map { Color.parseColor(it) }
            .toTypedArray()

        view.addValueCallback(
            keyPath,
            LottieProperty.GRADIENT_COLOR,
            LottieValueCallback(colorInts)
        )
    }




    /**
     * The session is bumped first, so any loop that still runs exits at its next check. Cancelling
     * the view animator and restoring alpha and translation keeps an interrupted slide-in from
     * leaving the view hidden or shifted.
     */
    private fun TextView.resetTypingState() {

        NCWLogEngine.logInfo("resetTypingState → FULL RESET")

        currentSessionId.incrementAndGet()   // invalidate old animations

        activeTypingRunnable?.let { mainHandler.removeCallbacks(it) }
        activeTypingRunnable = null

        activeWaveRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        activeWaveRunnable = null

        removeCallbacks(getTag(SLIDE_IN_RUNNABLE_TAG) as? Runnable)

        animate()?.cancel()

        text = ""
        alpha = 1f
        translationX = 0f

        setTag(WAVE_RUNNABLE_TAG, null)
        setTag(TYPING_RUNNABLE_TAG, null)
    }

    private const val TYPING_RUNNABLE_TAG = 2005440938
    private const val SLIDE_IN_RUNNABLE_TAG = 2005440939

    /**
     * Reads the global theme. A gradient is used only when isGradientEnabled is true and
     * safeGradientColors is non-null. Otherwise the solid color is applied if one is set. With no
     * theme data, the icon is left unchanged.
     */
    fun applyGradientIfEnabled(imgBot: LottieAnimationView) {

        val typingIndicator =
            NCWThemeUtils.themeData?.progressiveTypingIndicator


        val isGradientEnabled =
            typingIndicator?.isGradientEnabled == true

        if (isGradientEnabled) {

            typingIndicator?.safeGradientColors?.let { gradientColors ->
                applyGradientToLottie(
                    imgBot,
                    gradientColors
                )

            }



        } else {
            // Solid color (use color as-is)
            typingIndicator?.color?.let {
                applySingleColorToLottie(imgBot, it)
            }
        }

    }




}
