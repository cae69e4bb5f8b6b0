/*
 * Shows a bottom sheet that can't be cancelled, with the active terms from the SDK's terms data
 * configuration styled by its terms theme configuration. Its confirm and deny buttons dismiss the
 * sheet and then run the accept or decline callback that newInstance stored. The terms body is
 * HTML. setHtmlWithDynamicColors records link colors from anchor styles and has
 * convertColorSpansToFontTags rewrite colored spans into nested font tags before parsing. It then
 * tidies whitespace and swaps each URLSpan for a ClickableSpan that sends taps through
 * handleLinkClick to openUrl. onDestroy clears the callbacks.
 */
package com.obletor.chat.ui.dialog

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import com.google.android.material.button.MaterialButton
import com.obletor.chat.R
import com.obletor.chat.model.theme.NCWTermsConfig
import com.obletor.chat.model.theme.light_theme.NCWTermsThemeConfig
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.NCWBaseBottomSheet
import com.obletor.chat.utils.NCWThemeUtils

open class NCWTermsBottomSheet: NCWBaseBottomSheet() {

    /**
     * Runs after dismiss() when confirm is tapped, and onDeclineListener does the same for deny;
     * both are set by newInstance and cleared in onDestroy.
     */
    internal var onAcceptListener: (() -> Unit)? = null
    internal var onDeclineListener: (() -> Unit)? = null

    override fun getTheme(): Int = R.style.TransparentBottomSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches can't dismiss the sheet; it closes through the
        // dismiss() calls in the two button handlers.
        isCancelable = false
        // Re-created by the fragment manager, the sheet has lost its callbacks, so it closes; the
        // next launch asks again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_terms, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Making the window and the sheet's parent container transparent lets the card's own
        // rounded background show. The post waits until the root view has been laid out inside its
        // parent.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view?.let { rootView ->
            rootView.post {
                (rootView.parent as? View)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTheme(
            view, NCWChatSdk.updatedTermsDataConfiguration, NCWChatSdk.updatedTermsThemeConfiguration
        )

        val btnConfirm = view.findViewById<MaterialButton>(R.id.btnConfirm)
        val btnDeny = view.findViewById<MaterialButton>(R.id.btnDeny)

        // dismiss() is called before the callback, so the callback runs while the sheet is already
        // closing.
        btnConfirm.setOnClickListener {
            dismiss()
            onAcceptListener?.invoke()
        }
        btnDeny.setOnClickListener {
            dismiss()
            onDeclineListener?.invoke()
        }
    }

    /**
     * Without an active term, the title and description keep their layout text and only get
     * colors, and the buttons keep their layout labels. Any exception is caught and printed, so a
     * color that fails to parse skips all styling after that point.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun applyTheme(
        view: View,
        dataConfig: NCWTermsConfig,
        themeConfig: NCWTermsThemeConfig
    ) {
        try {
            val activeTerm = dataConfig.activeTerm
            val cardContainer = view.findViewById<CardView>(R.id.cardContainer)
            cardContainer.setCardBackgroundColor(
                NCWThemeUtils.parseColor(themeConfig.backgroundColor)
            )
            cardContainer.radius = themeConfig.resolvedBackgroundCornerRadius

            val tvTermsTitle = view.findViewById<TextView>(R.id.tvTermsTitle)
            val tvTermsDescription = view.findViewById<TextView>(R.id.tvTermsDescription)

            if (activeTerm != null) {
                tvTermsTitle.text = activeTerm.title
                tvTermsTitle.setTextColor(NCWThemeUtils.parseColor(themeConfig.titleColor))

                tvTermsDescription.setHtmlWithDynamicColors(
                    rawHtml = activeTerm.details,
                    descriptionColor = themeConfig.descriptionColor,
                    onLinkClick = { url -> handleLinkClick(url) })
            } else {
                tvTermsTitle.setTextColor(NCWThemeUtils.parseColor(themeConfig.titleColor))
                tvTermsDescription.setTextColor(
                    NCWThemeUtils.parseColor(themeConfig.descriptionColor)
                )
            }

            // Confirm button
            val btnConfirm = view.findViewById<MaterialButton>(R.id.btnConfirm)
            if (activeTerm != null) {
                btnConfirm.text = activeTerm.button.confirmButtonText
            }
            btnConfirm.setTextColor(NCWThemeUtils.parseColor(themeConfig.confirmButtonTextColor))
            btnConfirm.backgroundTintList = ColorStateList.valueOf(
                NCWThemeUtils.parseColor(themeConfig.confirmButtonBackgroundColor)
            )
            btnConfirm.cornerRadius = themeConfig.resolvedConfirmButtonCornerRadius.toInt()
            // A 2 px border is drawn only when the configured color string differs from the
            // literal "#00000000"; otherwise the stroke is removed, and the deny button below
            // follows the same rule.
            if (themeConfig.confirmButtonBorderColor != "#00000000") {
                btnConfirm.strokeColor = ColorStateList.valueOf(
                    NCWThemeUtils.parseColor(themeConfig.confirmButtonBorderColor)
                )
                btnConfirm.strokeWidth = 2
            } else {
                btnConfirm.strokeWidth = 0
            }

            val btnDeny = view.findViewById<MaterialButton>(R.id.btnDeny)
            if (activeTerm != null) {
                btnDeny.text = activeTerm.button.closeButtonText
            }
            btnDeny.setTextColor(NCWThemeUtils.parseColor(themeConfig.denyButtonTextColor))
            btnDeny.backgroundTintList = ColorStateList.valueOf(
                NCWThemeUtils.parseColor(themeConfig.denyButtonBackgroundColor)
            )
            btnDeny.cornerRadius = themeConfig.resolvedDenyButtonCornerRadius.toInt()
            if (themeConfig.denyButtonBorderColor != "#00000000") {
                btnDeny.strokeColor = ColorStateList.valueOf(
                    NCWThemeUtils.parseColor(themeConfig.denyButtonBorderColor)
                )
                btnDeny.strokeWidth = 2
            } else {
                btnDeny.strokeWidth = 0
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Renders rawHtml as styled, clickable text. Link colors are taken from the raw anchors before
     * parsing, because the later steps look them up by href.
     */
    internal fun TextView.setHtmlWithDynamicColors(
        rawHtml: String,
        descriptionColor: String,
        onLinkClick: (String) -> Unit
    ) {
        // Unescapes backslash-quote sequences so quoted attribute values can match the regexes and
        // parse as HTML.
        var cleanInput = rawHtml.replace("\\\"", "\"")
        val linkColorMap = mutableMapOf<String, String>()
        val aTagRegex =
            Regex("""<a[^>]*href\s*=\s*["']([^"']+)["'][^>]*style\s*=\s*["'][^"']*color\s*:\s*([#][a-fA-F0-9]{3,8})""")
        aTagRegex.findAll(cleanInput).forEach {
            val (href, color) = it.destructured
            linkColorMap[href] = color
        }
        val extractedHtml = convertColorSpansToFontTags(cleanInput)
        val parsedSpannable: Spanned = HtmlCompat.fromHtml(
            extractedHtml, HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        val builder = SpannableStringBuilder(parsedSpannable)

        // Shortens any run of three or more newlines to two. i doesn't advance after a deletion,
        // so four newlines lose one character at a time until two remain.
        var i = 0
        while (i < builder.length - 2) {
            if (builder[i] == '\n' && builder[i + 1] == '\n' && builder[i + 2] == '\n') {
                builder.delete(i + 2, i + 3)
            } else {
                i++
            }
        }

        // Trailing whitespace is removed, which keeps the sheet from ending in blank lines left by
        // closing block tags.
        var endIndex = builder.length
        while (endIndex > 0 && builder[endIndex - 1].isWhitespace()) {
            endIndex--
        }
        if (endIndex < builder.length) {
            builder.delete(endIndex, builder.length)
        }

        setTextColor(NCWThemeUtils.parseColor(descriptionColor))

        // A transparent highlight hides the background that LinkMovementMethod would paint behind
        // a pressed link.
        highlightColor = android.graphics.Color.TRANSPARENT

        val urlSpans = builder.getSpans(0, builder.length, URLSpan::class.java)

        urlSpans.forEach { urlSpan ->
            val start = builder.getSpanStart(urlSpan)
            val end = builder.getSpanEnd(urlSpan)
            val automaticHref = urlSpan.url
            val displayTextHref = builder.subSequence(start, end).toString().trim()
            val finalClickUrl = if (automaticHref.startsWith("http://") ||
                automaticHref.startsWith("https://") ||
                !(displayTextHref.startsWith("http://") || displayTextHref.startsWith("https://"))
            ) {
                automaticHref
            } else {
                displayTextHref
            }

            // Link colors are chosen in this order: the anchor's style color looked up by href,
            // then the last ForegroundColorSpan overlapping the link (such as one made from a font
            // tag), then a fixed fallback.
            val dynamicColorHex = linkColorMap[automaticHref]
            val fallbackLinkColor = Color.parseColor("#1A73E8")

            val finalLinkColorInt = when {
                dynamicColorHex != null -> parseHexColor(dynamicColorHex)
                else -> {
                    val foregroundSpans = builder.getSpans(start, end, ForegroundColorSpan::class.java)
                    if (foregroundSpans.isNotEmpty()) {
                        foregroundSpans.last().foregroundColor
                    } else {
                        fallbackLinkColor
                    }
                }
            }

            // The URLSpan is removed before the replacement is set on the same range, so only the
            // custom span handles taps and drawing.
            builder.removeSpan(urlSpan)

            val safeCustomSpan = object : ClickableSpan() {
                override fun onClick(widget: View) = onLinkClick(finalClickUrl)

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = finalLinkColorInt
                    ds.isUnderlineText = true
                }
            }

            builder.setSpan(safeCustomSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // The accessibility description uses the cleaned plain text, without markup.
        contentDescription = builder.toString().trim()

        text = builder
        // ClickableSpan.onClick only fires on taps when LinkMovementMethod is installed.
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Walks the HTML one character at a time, turning each colored span into a font tag. The stack
     * holds each open span's color, or null for spans without one. For example, <span
     * style="color:#f00">a<span style="color:#0f0">b</span>c</span> becomes <font
     * color="#f00">a</font><font color="#0f0">b</font><font color="#f00">c</font>.
     */
    internal fun convertColorSpansToFontTags(html: String): String {
        val result = StringBuilder()
        var currentIndex = 0
        val colorStack = mutableListOf<String?>()

        while (currentIndex < html.length) {
            if (html.regionMatches(currentIndex, "<span", 0, 5, ignoreCase = true)) {
                val tagEnd = html.indexOf('>', currentIndex)
                // A "<span" with no later '>' isn't treated as a tag and is copied as plain text.
                if (tagEnd != -1) {
                    val openTag = html.substring(currentIndex, tagEnd + 1)

                    val colorRegex = Regex("""color\s*:\s*([#][a-fA-F0-9]{3,8})""", RegexOption.IGNORE_CASE)
                    val colorMatch = colorRegex.find(openTag)

                    if (colorMatch != null) {
                        val colorValue = colorMatch.groupValues[1]

                        val activeColor = colorStack.lastOrNull { it != null }
                        if (activeColor != null) {
                            result.append("</font>")
                        }

                        result.append("<font color=\"$colorValue\">")
                        colorStack.add(colorValue)
                    } else {
                        // An uncolored span pushes null so that its </span> pops the right entry;
                        // the span tag itself isn't written to the output.
                        colorStack.add(null)
                    }
                    currentIndex = tagEnd + 1
                    continue
                }
            }

            if (html.regionMatches(currentIndex, "</span>", 0, 7, ignoreCase = true)) {
                // A </span> with an empty stack is skipped and writes nothing.
                if (colorStack.isNotEmpty()) {
                    val popped = colorStack.removeAt(colorStack.lastIndex)

                    if (popped != null) {
                        result.append("</font>")
                        // After closing the inner color, the nearest enclosing color is reopened
                        // so the text after it keeps the outer color.
                        val underlyingColor = colorStack.lastOrNull { it != null }
                        if (underlyingColor != null) {
                            result.append("<font color=\"$underlyingColor\">")
                        }
                    }
                }
                currentIndex += 7
                continue
            }
            result.append(html[currentIndex])
            currentIndex++
        }
        return result.toString()
    }

    /**
     * Exceptions from openUrl are caught and printed rather than passed up to the span's click
     * handler.
     */
    internal fun handleLinkClick(url: String) {
        try {
            openUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callbacks are dropped so the destroyed sheet no longer references the caller's
        // lambdas.
        onAcceptListener = null
        onDeclineListener = null
    }

    companion object {

        const val TAG = "NCWTermsBottomSheet"

        /**
         * The two callbacks are plain fields set on the new instance, not fragment arguments.
         */
        fun newInstance(
            onAccept: () -> Unit, onDecline: () -> Unit
        ): NCWTermsBottomSheet {
            return NCWTermsBottomSheet().apply {
                onAcceptListener = onAccept
                onDeclineListener = onDecline
            }
        }
    }

}
