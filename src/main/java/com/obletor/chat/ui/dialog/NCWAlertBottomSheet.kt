/*
 * Shows a scheduled alert as a themed bottom-sheet dialog. The sheet has a title, an HTML
 * description with clickable links, optional confirm and cancel buttons, and a live countdown
 * footer. newInstance stores the alert, theme and callbacks in fields. onViewCreated then runs
 * applyTheme, which fills and colors the views, posts the countdown for high-priority scheduled
 * alerts and schedules auto-dismiss. Both timers run on main-looper handlers, are stopped together
 * through stopCountdownTimer, and are cleared in onDestroy. Link taps and the confirm button go
 * through handleLinkClick, which also cancels any pending auto-dismiss.
 */
package com.obletor.chat.ui.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat

import com.google.android.material.button.MaterialButton
import com.obletor.chat.R
import com.obletor.chat.model.theme.NCWAlertItem
import com.obletor.chat.model.theme.light_theme.NCWAlertItemThemeConfig
import com.obletor.chat.ui.view.NCWBaseBottomSheet
import com.obletor.chat.utils.NCWCountdownUtils
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine

/**
 * All configuration lives in plain fields filled by newInstance, not in fragment arguments.
 * Without them applyTheme returns at its null checks and the sheet shows the bare layout.
 */
internal class NCWAlertBottomSheet : NCWBaseBottomSheet() {

    private var alertItem: NCWAlertItem? = null
    private var themeConfig: NCWAlertItemThemeConfig? = null
    private var onConfirmListener: (() -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null
    /**
     * Handler and runnable for the once-per-second countdown. Both are non-null only while a
     * countdown is scheduled, and stopCountdownTimer resets them to null.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * Footer view captured in applyTheme so the countdown runnable can update it after layout. It
     * is nulled in onDestroy.
     */
    private var tvFooterText: TextView? = null
    /**
     * Defaults to true. It decides whether the countdown starts, and whether the expiring
     * countdown or the auto-dismiss actually closes the sheet.
     */
    private var isHighPriority: Boolean = true
    private var isCancelableAlert: Boolean = true
    /**
     * Set just before the cancel button dismisses, so onDismiss can tell that close apart from
     * other dismissals.
     */
    private var wasCancelButtonPressed: Boolean = false
    /**
     * Wall-clock milliseconds at which the scheduled auto-dismiss is due, written by
     * setupAutoDismiss.
     */
    private var alertDismissTime: Long = 0
    /**
     * Main-looper handler kept for the fragment's lifetime, so cancelAutoDismiss can remove the
     * same runnable that was posted.
     */
    private val dismissHandler = Handler(Looper.getMainLooper())
    private var dismissRunnable: Runnable? = null

    companion object {
        /**
         * isCancelable defaults to true and onDismiss to null. The alert, theme, priority,
         * onConfirm and onCancel must always be supplied.
         */
        fun newInstance(
            alertItem: NCWAlertItem,
            themeConfig: NCWAlertItemThemeConfig,
            isHighPriority: Boolean,
            onConfirm: () -> Unit,
            onCancel: () -> Unit,
            isCancelable: Boolean = true,
            onDismiss: (() -> Unit)? = null
        ): NCWAlertBottomSheet {
            return NCWAlertBottomSheet().apply {
                this.alertItem = alertItem
                this.themeConfig = themeConfig
                this.isHighPriority = isHighPriority
                this.isCancelableAlert = isCancelable
                this.onConfirmListener = onConfirm
                this.onCancelListener = onCancel
                this.onDismissListener = onDismiss
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.TransparentBottomSheetDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the flag from newInstance into the DialogFragment property, so back presses and
        // outside taps follow it.
        isCancelable = isCancelableAlert
        // Re-created by the fragment manager, the sheet has lost its alert and callbacks, so it
        // closes; the next launch or alert check shows it again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_alert, container, false)
    }

    override fun onStart() {
        super.onStart()
        // A transparent window background leaves only the card's own background and corner radius
        // visible.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Also set the parent container background
        view?.let { sheetView ->
            sheetView.post {
                (sheetView.parent as? View)?.apply {
                    // The parent is reached inside post, once the sheet view is attached to its
                    // container. Its background is cleared too, so nothing is painted behind the
                    // card's corners.
                    setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The theme is applied first. The click listeners below are then attached to the same
        // buttons applyTheme configured.
        applyTheme(view)

        val btnConfirm: MaterialButton = view.findViewById(R.id.btnConfirm)
        val btnCancel: MaterialButton = view.findViewById(R.id.btnCancel)

        // Opens the alert button's URL only when that button is enabled and the URL is not blank.
        // onConfirm is then always invoked, and the sheet is not dismissed here.
        btnConfirm.setOnClickListener {
            // Handle optional button click if present and enabled
            alertItem?.button?.let { actionButton ->
                if (actionButton.isEnabled && actionButton.url.isNotBlank()) {
                    handleLinkClick(actionButton.url)
                }
            }
            onConfirmListener?.invoke()
        }

        btnCancel.setOnClickListener {
            // The flag is set before dismiss(), so onDismiss skips onDismissListener for this
            // path. onCancel runs after the dismiss call.
            wasCancelButtonPressed = true
            dismiss()
            onCancelListener?.invoke()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    internal fun applyTheme(view: View) {
        try {
            // If either field is missing, the method returns without touching the views. Any
            // exception thrown while theming is printed and the rest is skipped, so later views
            // keep their layout defaults.
            val alert = alertItem ?: return
            val theme = themeConfig ?: return

            val cardContainer: CardView = view.findViewById(R.id.cardContainer)
            cardContainer.setCardBackgroundColor(NCWThemeUtils.parseColor(theme.backgroundColor))
            cardContainer.radius = theme.resolvedBackgroundCornerRadius

            val ivAlertIcon: ImageView = view.findViewById(R.id.ivAlertIcon)
            ivAlertIcon.setColorFilter(NCWThemeUtils.parseColor(theme.iconColor))

            val tvAlertTitle: TextView = view.findViewById(R.id.tvAlertTitle)
            tvAlertTitle.text = alert.title
            tvAlertTitle.setTextColor(NCWThemeUtils.parseColor(theme.titleColor))

            val tvAlertDescription: TextView = view.findViewById(R.id.tvAlertDescription)
            tvAlertDescription.setHtmlWithDynamicColors(
                rawHtml = alert.details,
                descriptionColor = theme.descriptionColor
            ) { url ->
                handleLinkClick(url)
            }

            val btnConfirm: MaterialButton = view.findViewById(R.id.btnConfirm)
            // Confirm is shown only when the alert's button is enabled and has a non-blank label.
            // Its colors and radius are set either way.
            if (alert.button.isEnabled && alert.button.label.isNotBlank()) {
                btnConfirm.text = alert.button.label
                btnConfirm.visibility = View.VISIBLE
            } else {
                btnConfirm.visibility = View.GONE
            }
            btnConfirm.setTextColor(NCWThemeUtils.parseColor(theme.confirmButtonTextColor))
            btnConfirm.backgroundTintList =
                ColorStateList.valueOf(NCWThemeUtils.parseColor(theme.confirmButtonBackgroundColor))
            btnConfirm.cornerRadius = theme.resolvedConfirmButtonCornerRadius.toInt()

            // Set confirm button border
            if (theme.confirmButtonBorderColor != "#00000000") {
                // A 2-pixel stroke is drawn only when the configured border string differs from
                // the literal "#00000000". An equal string sets the width to 0; the cancel button
                // below follows the same rule.
                btnConfirm.strokeColor =
                    ColorStateList.valueOf(NCWThemeUtils.parseColor(theme.confirmButtonBorderColor))
                btnConfirm.strokeWidth = 2
            } else {
                btnConfirm.strokeWidth = 0
            }

            val btnCancel: MaterialButton = view.findViewById(R.id.btnCancel)
            btnCancel.setTextColor(NCWThemeUtils.parseColor(theme.cancelButtonTextColor))
            btnCancel.backgroundTintList =
                ColorStateList.valueOf(NCWThemeUtils.parseColor(theme.cancelButtonBackgroundColor))
            btnCancel.cornerRadius = theme.resolvedCancelButtonCornerRadius.toInt()

            // Set cancel button border
            if (theme.cancelButtonBorderColor != "#00000000") {
                btnCancel.strokeColor =
                    ColorStateList.valueOf(NCWThemeUtils.parseColor(theme.cancelButtonBorderColor))
                btnCancel.strokeWidth = 2
            } else {
                btnCancel.strokeWidth = 0
            }

            // Initialize footer TextView from the view
            tvFooterText = view.findViewById(R.id.tvFooterText)

            NCWLogEngine.logInfo(
                "applyTheme: isHighPriority=$isHighPriority, " +
                        "schedule.isEnabled=${alert.schedule.isEnabled}, " +
                        "durationType=${alert.schedule.durationType}"
            )

            // Start countdown timer for high priority scheduled alerts not shown until user dismisses
            var countdownStarted = false
            // The countdown runs only for high-priority alerts with an enabled schedule whose
            // durationType is not "untiluserdismiss" in any letter case. Otherwise the footer is
            // hidden.
            if (isHighPriority &&
                alert.schedule.isEnabled &&
                alert.schedule.durationType.lowercase() != "untiluserdismiss"
            ) {
                tvFooterText?.setTextColor(NCWThemeUtils.parseColor(theme.footerTextColor))
                // Posted, so it runs after layout. startCountdownTimer begins with
                // stopCountdownTimer, which calls cancelAutoDismiss, so the auto-dismiss scheduled
                // just below is removed when this posted call runs.
                view.post {
                    startCountdownTimer(alert)
                }
                countdownStarted = true
            }
            if (!countdownStarted) {
                tvFooterText?.visibility = View.GONE
            }

            // Start auto-dismiss if schedule is enabled and duration is set
            if (alert.schedule.isEnabled) {
                // setupAutoDismiss itself returns early for "untiluserdismiss" or a non-positive
                // duration.
                setupAutoDismiss(alert)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Renders raw HTML into this TextView. Inline <span style="color:...">
     * tags are converted into <font color="..."> tags before fromHtml(),
     * then links are replaced by clickable, colored spans.
     */
    internal fun TextView.setHtmlWithDynamicColors(
        rawHtml: String,
        descriptionColor: String,
        onLinkClick: (String) -> Unit
    ) {
        // Unescape any JSON strings (handling case where JSON artifacts \" remain)
        val unescapedHtml = rawHtml.replace("\\\"", "\"")

        // 1. Extract link colors using Regex before modifying the HTML
        val linkColorMap = mutableMapOf<String, String>()
        // Captures the href and a hex color from anchors whose href attribute comes before a style
        // attribute containing color. Anchors with these attributes in the other order are not
        // matched. A later anchor with the same href overwrites the earlier color.
        val linkRegex = Regex("""<a[^>]*href\s*=\s*["']([^"']+)["'][^>]*style\s*=\s*["'][^"']*color\s*:\s*([#][a-fA-F0-9]{3,8})""")
        linkRegex.findAll(unescapedHtml).forEach { match ->
            val href = match.groupValues[1]
            val color = match.groupValues[2]
            linkColorMap[href] = color
        }

        // 2. Pre-process: convert <span style="color: #xxx"> → <font color="#xxx">
        val preprocessedHtml = convertColorSpansToFontTags(unescapedHtml)

        val spanned = HtmlCompat.fromHtml(
            preprocessedHtml,
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // Copied into a mutable builder so text can be deleted and spans replaced while the spans
        // from fromHtml stay attached.
        val ssb = SpannableStringBuilder(spanned)

        // Collapse runs of three or more newlines down to two while preserving existing styles
        var i = 0
        // Each match deletes one newline and rechecks the same index. Example: four newlines at i
        // become three after one deletion, then two after another; the check then fails and i
        // advances.
        while (i < ssb.length - 2) {
            if (ssb[i] == '\n' && ssb[i + 1] == '\n' && ssb[i + 2] == '\n') {
                ssb.delete(i + 2, i + 3)
            } else {
                i++ // Only advance if no text was deleted
            }
        }

        // Cleanly trim any potential trailing whitespace or newlines
        var endIdx = ssb.length
        // Walks back from the end past whitespace, then deletes that tail in one call.
        // All-whitespace text becomes empty.
        while (endIdx > 0 && ssb[endIdx - 1].isWhitespace()) {
            endIdx--
        }
        if (endIdx < ssb.length) {
            ssb.delete(endIdx, ssb.length)
        }

        // Apply the overall default description color to the TextView itself
        setTextColor(NCWThemeUtils.parseColor(descriptionColor))

        // No highlight color when a link is clicked
        setHighlightColor(android.graphics.Color.TRANSPARENT)

        // Find all URLSpan objects from fromHtml and attempt to preserve or match them
        val urlSpans = ssb.getSpans(0, ssb.length, URLSpan::class.java)

        // Each URLSpan is swapped for a ClickableSpan covering the same range, so taps go to
        // onLinkClick instead of the default URL handling.
        for (urlSpan in urlSpans) {
            val start = ssb.getSpanStart(urlSpan)
            val end = ssb.getSpanEnd(urlSpan)
            val href = urlSpan.url
            val rawText = ssb.subSequence(start, end).toString().trim()

            // Prefer href when it is an http(s) URL; otherwise fall back to the
            // displayed link text if that looks like one.
            val clickableHref = if (href.startsWith("http://") || href.startsWith("https://")) {
                href
            } else if (rawText.startsWith("http://") || rawText.startsWith("https://")) {
                rawText
            } else {
                href
            }

            // Find matched specific link color or last explicitly defined inline color in range, fallback default link blue
            val linkColor = if (linkColorMap.containsKey(href)) {
                // Color order: the color linkRegex captured for this exact href, else the last
                // ForegroundColorSpan in the link range (such as one from a converted font tag),
                // else the fixed fallback.
                parseHexColor(linkColorMap.getValue(href))
            } else {
                val colorSpans = ssb.getSpans(start, end, ForegroundColorSpan::class.java)
                if (colorSpans.isNotEmpty()) {
                    colorSpans.last().foregroundColor
                } else {
                    android.graphics.Color.parseColor("#1A73E8")
                }
            }

            // Remove original generic URLSpan and replace with a custom color-aware, underline-enabled ClickableSpan
            ssb.removeSpan(urlSpan)
            ssb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onLinkClick(clickableHref)
                }

                override fun updateDrawState(ds: TextPaint) {
                    // The paint color and underline are forced on every draw, so the link range
                    // ignores the TextView's description color.
                    ds.color = linkColor
                    ds.isUnderlineText = true
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // The accessibility text is the plain trimmed string, without spans.
        contentDescription = ssb.toString().trim()
        text = ssb
        // LinkMovementMethod routes taps on the text to the ClickableSpans' onClick.
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Converts inline CSS <span style="...color:#xxx..."> tags into
     * <font color="#xxx"> tags so that Android's parser can honour them.
     * Non-color span attributes are stripped (span is replaced by font).
     */
    internal fun convertColorSpansToFontTags(html: String): String {
        // Single pass over the string. Span tags are rewritten, closing tags are matched against
        // the stack, and every other character is copied unchanged.
        val sb = StringBuilder()
        var i = 0
        // Stack tracks active color overrides so we can restore the
        // outer color when a nested span is closed.
        val colorStack = mutableListOf<String?>()

        // Fonts are closed and reopened rather than nested. Example: span #f00 "a", nested span
        // #0f0 "b", close, "c", close becomes font #f00 "a" /font, font #0f0 "b" /font, font #f00
        // "c" /font.
        while (i < html.length) {
            // Detect opening <span ...>
            if (html.regionMatches(i, "<span", 0, 5, ignoreCase = true)) {
                // An opening "<span" with no later '>' is not treated as a tag. It falls through
                // and is copied character by character.
                val tagEnd = html.indexOf('>', i)
                if (tagEnd != -1) {
                    val spanTag = html.substring(i, tagEnd + 1)

                    // Extract the color value from a style="color: ..." attribute
                    val colorRegex = Regex("""color\s*:\s*([#][a-fA-F0-9]{3,8})""", RegexOption.IGNORE_CASE)
                    val colorMatch = colorRegex.find(spanTag)
                    val colorValue = colorMatch?.groupValues?.get(1)

                    // Only a hex color after "color:" counts. Named colors push a null placeholder
                    // instead.
                    if (colorValue != null) {
                        // Close the current outer <font> if we are inside one
                        if (colorStack.lastOrNull { it != null } != null) {
                            sb.append("</font>")
                        }
                        sb.append("<font color=\"$colorValue\">")
                        colorStack.add(colorValue)
                    } else {
                        // No color property – push a placeholder so we can pop symmetrically
                        colorStack.add(null)
                    }
                    // The whole span tag is consumed, so its non-color attributes never reach the
                    // output.
                    i = tagEnd + 1
                    continue
                }
            }

            // Detect closing </span>
            if (html.regionMatches(i, "</span>", 0, 7, ignoreCase = true)) {
                // A closing tag with an empty stack is dropped without output. Popping a null
                // entry emits nothing, which keeps pushes and pops paired.
                if (colorStack.isNotEmpty()) {
                    val closed = colorStack.removeAt(colorStack.lastIndex)
                    if (closed != null) {
                        sb.append("</font>")
                        // Re-open the outer color if one exists further up the stack
                        val outer = colorStack.lastOrNull { it != null }
                        if (outer != null) {
                            sb.append("<font color=\"$outer\">")
                        }
                    }
                }
                i += "</span>".length
                continue
            }

            // Normal character – copy through
            sb.append(html[i])
            i++
        }
        return sb.toString()
    }

    internal fun startCountdownTimer(alert: NCWAlertItem) {
        // Clears any previous countdown first, so a repeated call replaces a running countdown
        // rather than adding a second one.
        stopCountdownTimer()

        // Calculate and show initial countdown
        val countdownText = calculateCountdown(alert)
        // A blank first result hides the footer and schedules nothing.
        if (countdownText.isNotBlank()) {
            // Set initial text immediately and make visible
            tvFooterText?.let { textView ->
                textView.text = countdownText
                textView.visibility = View.VISIBLE
                // Force a layout pass
                textView.requestLayout()
                textView.invalidate()
            } ?: run {
                NCWLogEngine.logError("", "tvFooterText is null, cannot set text!")
            }

            countdownHandler = Handler(Looper.getMainLooper())
            // Re-posts itself every 1000 ms while the text is non-blank. On blank text it hides
            // the footer, stops both timers, and dismisses only when the alert is not high
            // priority.
            countdownRunnable = object : Runnable {
                override fun run() {
                    val text = calculateCountdown(alert)
                    if (text.isNotBlank()) {
                        tvFooterText?.text = text
                        tvFooterText?.visibility = View.VISIBLE
                        countdownHandler?.postDelayed(this, 1000)
                    } else {
                        tvFooterText?.visibility = View.GONE
                        stopCountdownTimer()
                        if (!isHighPriority) {
                            dismiss()
                        }
                    }
                }
            }

            // The first tick comes one second after the initial text is set, and the footer then
            // updates once per second.
            countdownHandler?.postDelayed(countdownRunnable!!, 1000)
        } else {
            tvFooterText?.visibility = View.GONE
        }
    }

    /**
     * Also cancels auto-dismiss, so every path that stops the countdown stops the dismiss timer
     * too.
     */
    internal fun stopCountdownTimer() {
        countdownRunnable?.let { runnable ->
            countdownHandler?.removeCallbacks(runnable)
        }
        countdownHandler = null
        countdownRunnable = null
        cancelAutoDismiss()
    }

    internal fun calculateCountdown(alert: NCWAlertItem): String {
        try {
            // Check if startEndDateTime array is valid
            if (alert.schedule.startEndDateTime.size != 2) {
                // Exactly two entries are required. Any other size yields "", which the countdown
                // treats as finished.
                NCWLogEngine.logInfo("startEndDateTime size is not 2: ${alert.schedule.startEndDateTime.size}")
                return ""
            }

            val currentTime = System.currentTimeMillis()
            val startTime = alert.schedule.adjustedStartTime
            val endTime = alert.schedule.adjustedEndTime

            // Check if alert has not started yet (show countdown until start)
            if (currentTime < startTime) {
                // Example: a start 90 s away passes durationMs 90000 to the formatter. Inside the
                // inclusive start..end range, the time left until end is used instead. Past the
                // end, the method returns "".
                val timeUntilStart = startTime - currentTime
                return NCWCountdownUtils.formatCountdownMessage(
                    remainingMs = timeUntilStart,
                    prefix = "Chat will be available in"
                )
            }

            // Check if alert is active (within start and end time)
            if (currentTime in startTime..endTime) {
                val timeUntilEnd = endTime - currentTime
                return NCWCountdownUtils.formatCountdownMessage(
                    remainingMs = timeUntilEnd,
                    prefix = "Chat will be available in"
                )
            }

            // Alert has expired
            NCWLogEngine.logInfo("Chat period has ended")
            return ""
        } catch (e: Exception) {
            // Any exception gives "", which also ends the countdown.
            NCWLogEngine.logError("", "Error calculating countdown", e)
            e.printStackTrace()
            return ""
        }
    }

    internal fun setupAutoDismiss(alert: NCWAlertItem) {
        try {
            // Skip auto-dismiss if durationType is untiluserdismiss - alert shows until user closes it
            if (alert.schedule.durationType.lowercase() == "untiluserdismiss") {
                // The comparison ignores letter case, matching the check in applyTheme.
                return
            }

            val durationType = alert.schedule.durationType
            val alertDuration = alert.schedule.alertDuration

            NCWLogEngine.logInfo("setupAutoDismiss: durationType=$durationType, alertDuration=$alertDuration")

            if (alertDuration <= 0) {
                return
            }

            // Calculate the dismiss time based on alertDuration and durationType
            val durationMs = when (durationType.lowercase()) {
                "seconds" -> alertDuration * 1000L
                "minutes" -> alertDuration * 60000L
                "hours" -> alertDuration * 3600000L
                else -> alertDuration * 1000L // Default to seconds
            }

            // Example: alertDuration 5 with "minutes" gives 300000 ms. An unrecognized unit is
            // treated as seconds, so 5 gives 5000 ms.
            alertDismissTime = System.currentTimeMillis() + durationMs
            // Create dismiss runnable
            dismissRunnable = Runnable {
                // Check if fragment is still attached and safe to interact with
                if (isAdded && !isRemoving && !isDetached) {
                    // High priority alerts are not auto-dismissed
                    if (!isHighPriority) {
                        // Runs only while the fragment is added and neither removing nor detached,
                        // and closes only non-high-priority alerts. It does not set
                        // wasCancelButtonPressed, so onDismissListener fires here as well as
                        // onCancel. It may fire in the background after the state was saved.
                        dismissAllowingStateLoss()
                        onCancelListener?.invoke()
                    }
                }
            }
            dismissHandler.postDelayed(dismissRunnable!!, durationMs)

        } catch (e: Exception) {
            NCWLogEngine.logError("", "Error setting up auto-dismiss", e)
            e.printStackTrace()
        }
    }

    internal fun cancelAutoDismiss() {
        // The field is cleared only when a runnable was pending, so a second call does nothing.
        dismissRunnable?.let { runnable ->
            dismissHandler.removeCallbacks(runnable)
            dismissRunnable = null
        }
    }

    internal fun handleLinkClick(url: String) {
        try {
            // Errors from openUrl are printed and swallowed. The finally block cancels the pending
            // auto-dismiss whether or not opening succeeded.
            try {
                openUrl(url)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // Cancel auto-dismiss timer when link is clicked
            cancelAutoDismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skip the dismiss callback when the sheet was closed via the cancel button
        if (!wasCancelButtonPressed) {
            // Every dismissal except the cancel button invokes onDismissListener. This includes
            // auto-dismiss, the expiring countdown, and a back press when the sheet is cancelable.
            onDismissListener?.invoke()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes both pending timers from the main looper, then drops the callbacks and data so
        // posted work and listeners no longer reach them.
        stopCountdownTimer()
        onConfirmListener = null
        onCancelListener = null
        onDismissListener = null
        alertItem = null
        themeConfig = null
        tvFooterText = null
    }
}
