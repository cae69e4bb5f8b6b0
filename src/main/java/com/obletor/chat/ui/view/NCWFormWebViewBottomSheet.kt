/*
 * Shows a web form in a bottom sheet dialog and reports back once, through onResult, either a
 * submitted result or a close. When the dialog is shown it sizes the sheet (half-expanded or full,
 * per SDK configuration). After the first layout pass, startLoadIfNeeded loads the URL, once the
 * WebView setup has also finished, which can wait on an async Safe Browsing callback. The loaded
 * page's postMessage calls are routed by an injected script to a WebMessageListener.
 * handlePostedMessage turns a submit event into a FormResult and dismisses the sheet. In half
 * mode, sheet state changes resize the content root and notify the page so it can re-layout.
 */
package com.obletor.chat.ui.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.obletor.chat.R
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.helper.NCWWebViewAccessibilityHelper
import com.obletor.chat.utils.logger.NCWLogEngine

import org.json.JSONArray
import org.json.JSONObject

/**
 * onResult receives FormResult.Closed from the close icon or a cancel, and FormResult.Submitted
 * from a parsed submit message; the first two are followed by dismiss() here, the last by
 * dismiss() in handlePostedMessage.
 */
internal class NCWFormWebViewBottomSheet(
    private val url: String = "",
    private val title: String? = null,
    private val subtitle: String? = null,
    private val onResult: (FormResult) -> Unit = {}
) :
    NCWBaseBottomSheet() {

    /**
     * Main-thread handler passed to the accessibility helper for its delayed content fallback; all
     * its pending work is dropped in onDestroyView.
     */
    private val accessibilityHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Read once from SDK configuration; a null flag counts as false, so the sheet opens fully
     * expanded by default.
     */
    private val openHalf: Boolean by lazy {
        NCWChatSdk.updatedOtherConfiguration.showBottomSheetHalfView == true
    }

    /**
     * Kept so onDestroyView can unregister the same instance from the behavior; only set in half
     * mode.
     */
    private var bottomSheetCallback: BottomSheetCallback? = null
    /**
     * The inflated fragment view, whose height is driven in half mode; nulled in onDestroyView so
     * late callbacks return early.
     */
    private var contentRootRef: View? = null
    private var webViewRef: WebView? = null
    private var headingViewRef: View? = null

    /**
     * The deferred loadUrl call, set by initWebView; it runs only through startLoadIfNeeded.
     */
    private var pendingLoad: (() -> Unit)? = null
    /**
     * Guards against a second loadUrl, since startLoadIfNeeded is called both after the first
     * sheet layout and after WebView setup.
     */
    private var hasStartedLoad = false

    // Caches the last applied content height so we can detect shrink transitions.
    private var lastAppliedContentHeight = -1

    /**
     * Runs from the dialog's show listener, when the Material container view exists; returns
     * silently if it cannot be found.
     */
    private fun configureBottomSheet(dialog: Dialog) {
        val bottomSheet = dialog
            .findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return

        bottomSheet.background = ContextCompat
            .getDrawable(requireContext(), R.drawable.ncw_bg_bottom_sheet)

        // The behavior is captured here and used by the one-shot layout listener below to pick
        // half or full mode.
        val behavior = BottomSheetBehavior.from(bottomSheet)

        // Match parent — uses `bottomSheet` (design_bottom_sheet), NOT `root` (contentRoot).
        bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Deferred to the first layout so the parent's height is known; the listener removes
        // itself so mode setup and the load attempt happen once.
        bottomSheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)

                // A missing or not-yet-measured parent gives 0, in which case half mode skips the
                // explicit initial height.
                val parentHeight = (bottomSheet.parent as? View)?.height ?: 0

                if (openHalf) {
                    applyHalfExpandedBehavior(behavior, parentHeight)
                } else {
                    applyFullExpandedBehavior(behavior)
                }

                startLoadIfNeeded()
            }
        })
    }

    /**
     * isFitToContents must be false for the half-expanded state to use halfExpandedRatio;
     * skipCollapsed and the collapse redirect in handleSheetStateChanged keep the sheet between
     * half and full.
     */
    private fun applyHalfExpandedBehavior(
        behavior: BottomSheetBehavior<View>,
        parentHeight: Int
    ) {
        behavior.apply {
            isDraggable = true
            isFitToContents = false
            halfExpandedRatio = HALF_EXPANDED_RATIO
            isHideable = false
            skipCollapsed = true
        }

        // Set initial height directly from known parentHeight.
        if (parentHeight > 0) {
            // For example a parent 2000px tall gives a content height of 1300px, set before the
            // state change so startLoadIfNeeded sees a positive layout height.
            val halfHeight = (parentHeight * HALF_EXPANDED_RATIO).toInt()
            contentRootRef?.updateLayoutParams<ViewGroup.LayoutParams> {
                height = halfHeight
            }
        }

        behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        setupContentResize(behavior)
    }

    /**
     * Full mode disables dragging and registers no state callback, so the content root keeps its
     * inflated layout params.
     */
    private fun applyFullExpandedBehavior(behavior: BottomSheetBehavior<View>) {
        behavior.apply {
            isDraggable = false
            skipCollapsed = true
        }
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Fills the title and subtitle and keeps the heading view that onResume focuses for screen
     * readers.
     */
    private fun applyTopBarStyling(root: View) {
        val titleView: TextView = root.findViewById(R.id.tvTitle)
        val subTitleView: TextView = root.findViewById(R.id.tvSubtitle)
        val topBar: View = root.findViewById(R.id.topBar)
        val closeIcon: ImageView = root.findViewById(R.id.ivClose)

        titleView.text = title
        subTitleView.text = subtitle
        headingViewRef = NCWWebViewAccessibilityHelper.applyHeadingSemantics(
            tvTitle = titleView,
            tvSubTitle = subTitleView,
            title = title,
            subtitle = subtitle
        )

        // With a top bar config, each color string goes through Color.parseColor, which throws on
        // a malformed value; the close icon gets a tinted glyph on an oval background.
        NCWChatSdk.updatedOtherConfiguration.sheetTopBarConfig?.let { config ->
            val tintColor = Color.parseColor(config.tintColor)
            topBar.setBackgroundColor(Color.parseColor(config.backgroundColor))
            titleView.setTextColor(tintColor)
            subTitleView.setTextColor(tintColor)

            closeIcon.setColorFilter(
                tintColor,
                PorterDuff.Mode.SRC_IN
            )

            closeIcon.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(config.iconBackgroundColor))
            }
        }
    }

    /**
     * JavaScript is needed for BRIDGE_SCRIPT and the resize dispatch; DOM storage is enabled for
     * the form page itself.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        // Combining WebView settings to expose as much
        // accessible content as possible for screen readers.
        NCWWebViewAccessibilityHelper.exposeWebViewContent(webView)

        val fallbackLabel = webView.context.getString(R.string.ncw_a11y_web_content)
        val fallbackHint = webView.context.getString(R.string.ncw_a11y_swipe_to_explore_content)

        // The listener is restricted to the form page's own origin; if none can be derived, no
        // listener is added and posted messages are never read.
        val allowedOrigin = resolveAllowedOrigin(url)
        if (allowedOrigin == null) {
            NCWLogEngine.logError(
                "Unable to resolve origin for WebMessageListener",
                tag = LOG_TAG
            )
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            try {
                // Exposes an object named by JS_MESSAGE_INTERFACE to pages from allowedOrigin;
                // every message it receives goes to handlePostedMessage.
                WebViewCompat.addWebMessageListener(
                    webView, JS_MESSAGE_INTERFACE, setOf(allowedOrigin)
                ) { _, message, _, _, _ ->
                    handlePostedMessage(message.data)
                }
            } catch (e: Throwable) {
                NCWLogEngine.logError(
                    "Failed to add WebMessageListener: ${e.message}",
                    tag = LOG_TAG
                )
            }
        }

        // Runs on every finished page load, so the bridge is reinstalled after navigation.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Rewires window.parent.postMessage so form messages reach the native listener as
                // JSON strings.
                view?.evaluateJavascript(BRIDGE_SCRIPT, null)

                val wv = view ?: return
                NCWWebViewAccessibilityHelper.scheduleContentFallback(
                    webView = wv,
                    fallbackLabel = fallbackLabel,
                    fallbackHint = fallbackHint,
                    handler = accessibilityHandler
                )
            }
        }
    }

    // Origin (scheme://host[:port]) of the form page, used as the message listener rule.
    private fun resolveAllowedOrigin(pageUrl: String): String? {
        val uri = Uri.parse(pageUrl)
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
        return if (uri.port != -1) "$scheme://$host:${uri.port}" else "$scheme://$host"
    }

    /**
     * Both prerequisites must be met in either order: pendingLoad set by initWebView and a
     * laid-out root. Whichever call comes last performs the single load.
     */
    private fun startLoadIfNeeded() {
        if (hasStartedLoad) return

        val load = pendingLoad ?: return
        val root = contentRootRef ?: return

        // Check if height is already known — guards against firing before sheet is fully laid out.
        if (root.height <= 0 && root.layoutParams.height <= 0) return

        hasStartedLoad = true
        load()
    }

    private fun setupContentResize(behavior: BottomSheetBehavior<View>) {
        val callback = object : BottomSheetCallback() {
            // Only half mode registers this, so only half mode resizes content on state changes.
            override fun onStateChanged(sheet: View, newState: Int) {
                handleSheetStateChanged(sheet, newState, behavior)
            }

            override fun onSlide(sheet: View, slideOffset: Float) { /* no-op */
            }
        }

        bottomSheetCallback = callback
        behavior.addBottomSheetCallback(callback)
    }

    private fun handleSheetStateChanged(
        sheet: View,
        newState: Int,
        behavior: BottomSheetBehavior<View>
    ) {
        // The parent's height is the reference for both target heights; without a parent nothing
        // is resized.
        val parent = sheet.parent as? View ?: return
        when (newState) {
            // Collapsing is redirected to half-expanded, so the sheet never rests collapsed.
            BottomSheetBehavior.STATE_COLLAPSED ->
                behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED

            BottomSheetBehavior.STATE_EXPANDED,
            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                // Resize contentRoot now and again after the next layout pass.
                sheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, l: Int, t: Int, r: Int, b: Int,
                        oldL: Int, oldT: Int, oldR: Int, oldB: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        resizeContentRoot(behavior, parent)
                    }
                })
                // The immediate call covers a finished settle; the one-shot listener repeats it
                // after the next layout, when the parent may have new dimensions.
                resizeContentRoot(behavior, parent)
            }
        }
    }

    /**
     * Sets the content root to the height for the current sheet state and tells the page. For
     * example moving from expanded (2000) to half-expanded gives 1300, which counts as shrinking
     * and triggers a WebView reflow.
     */
    private fun resizeContentRoot(
        behavior: BottomSheetBehavior<View>,
        parent: View
    ) {
        val root = contentRootRef ?: return
        val webView = webViewRef
        val parentHeight = parent.height
        if (parentHeight == 0) return

        // Null for states other than expanded and half-expanded, or for a non-positive height; the
        // content is then left as is.
        val targetHeight = resolveTargetHeight(behavior, parentHeight) ?: return

        // The first application (cache at -1) never counts as shrinking.
        val shrinking = lastAppliedContentHeight != -1 &&
                targetHeight < lastAppliedContentHeight

        if (root.layoutParams.height != targetHeight) {
            root.updateLayoutParams<ViewGroup.LayoutParams> {
                height = targetHeight
            }
        }

        lastAppliedContentHeight = targetHeight

        // When shrinking, force the WebView to re-layout its content.
        if (shrinking && webView != null) {
            forceWebViewReflow(webView)
        }

        // Posted so the page's resize event fires after the new layout params are applied.
        webView?.post {
            // Dispatch a resize event so the webpage adjusts its content layout.
            webView.evaluateJavascript(JS_DISPATCH_RESIZE, null)
        }
    }

    private fun resolveTargetHeight(
        behavior: BottomSheetBehavior<View>,
        parentHeight: Int
    ): Int? {
        // The return inside the else branch leaves the function with null directly; the takeIf
        // only filters the two computed heights.
        return when (behavior.state) {
            BottomSheetBehavior.STATE_EXPANDED -> parentHeight
            BottomSheetBehavior.STATE_HALF_EXPANDED ->
                (parentHeight * behavior.halfExpandedRatio).toInt()

            else -> return null
        }.takeIf { it > 0 }
    }

    /**
     * Forces the WebView to re-layout by hiding it for one frame,
     * then showing it again and nudging its height.
     */
    private fun forceWebViewReflow(webView: WebView) {
        // The nested posts put the invisible and visible phases in separate message-loop turns, so
        // the hidden state gets a layout pass before the WebView reappears.
        webView.post {
            webView.visibility = View.INVISIBLE
            webView.requestLayout()

            webView.post {
                webView.visibility = View.VISIBLE
                webView.requestLayout()
                webView.invalidate()

                // Force layout recalculation by temporarily changing height by 1px.
                nudgeHeightToForceRelayout(webView)
            }
        }
    }

    // Toggles the WebView's height by 1px to trigger full layout recalculation.
    private fun nudgeHeightToForceRelayout(webView: WebView) {
        // Uses the measured height minus 1 and restores the saved layout-param height one post
        // later, so the net layout params are unchanged; heights of 1px or less are skipped to
        // avoid a zero or negative size.
        val params = webView.layoutParams ?: return
        val originalHeight = params.height
        val currentHeight = webView.height
        if (currentHeight <= 1) return

        params.height = currentHeight - 1
        webView.layoutParams = params

        webView.post {
            params.height = originalHeight
            webView.layoutParams = params
        }
    }

    /**
     * Malformed JSON, which is logged, and non-submit events both end in null, so only a valid
     * submit reaches onResult and dismisses the sheet.
     */
    internal fun handlePostedMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        runCatching { parseSubmitEvent(message) }
            .onFailure { e -> NCWLogEngine.logError("Unreadable form message: ${e.message}", tag = LOG_TAG) }
            .getOrNull()
            ?.let { result ->
                onResult(result)
                dismiss()
            }
    }

    private fun parseSubmitEvent(message: String): FormResult.Submitted? {
        val json = JSONObject(message)

        // Returns null when eventType is absent or different, and when data or values is missing
        // or not an object.
        if (json.optString(EVENT_TYPE_KEY) != EVENT_TYPE_SUBMIT) return null

        val values = json
            .optJSONObject(DATA_KEY)
            ?.optJSONObject(VALUES_KEY) ?: return null

        val eventParts = mutableListOf<String>()
        var label: String? = null

        values.keys().forEach { key ->
            val value = when (val raw = values.opt(key)) {
                is JSONArray -> raw.optString(0)
                // A JSONArray contributes its first element as a string, a null contributes an
                // empty string, and any other value is converted with toString.
                null, JSONObject.NULL -> null
                else -> raw.toString()
            }.orEmpty()

            eventParts.add("${key.uppercase()}::value=$value")

            // The first key matching "label" regardless of case becomes the result label; if none
            // matches, the label is an empty string.
            if (label == null && key.equals(LABEL_KEY, ignoreCase = true)) {
                label = value
            }
        }

        return FormResult.Submitted(
            label = label.orEmpty(),
            eventPayload = "${EVENT_PAYLOAD_PREFIX}${eventParts.joinToString("&")}"
        )
    }

    /**
     * Re-created by the fragment manager (no-argument constructor), the sheet has lost its form and
     * its result handler, so it closes; the form's message can open it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Returning true for the back key consumes it, and outside touches do not cancel, so the
        // sheet stays up until the close icon, a submit, or another cancel.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        // Deferred to show time because the Material container view only exists once the dialog is
        // shown.
        dialog.setOnShowListener { configureBottomSheet(dialog) }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.layout_bottom_sheet_webview, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment root is the content root resized in half mode and checked by
        // startLoadIfNeeded.
        contentRootRef = view

        val webView: WebView = view.findViewById(R.id.webView)
        webViewRef = webView

        applyTopBarStyling(view)

        // Reports a close before dismissing; onCancel reports close for cancellations.
        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            onResult(FormResult.Closed)
            dismiss()
        }

        // Sets up the WebView once it is ready to load.
        val initWebView = {
            configureWebView(webView)
            // pendingLoad captures webView directly.
            // Actual loadUrl fires once the sheet is laid out -> startLoadIfNeeded().
            pendingLoad = { webView.loadUrl(url) }
            startLoadIfNeeded() // no-op if layout is not settled yet
        }

        // When Safe Browsing is supported, WebView setup and the load attempt wait for its async
        // callback, which runs initWebView whether or not initialization succeeded.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            WebViewCompat.startSafeBrowsing(requireContext()) { success ->
                if (!success) {
                    NCWLogEngine.logError(
                        "Safe Browsing initialization failed",
                        tag = LOG_TAG
                    )
                }
                initWebView()
            }
        } else {
            initWebView()
        }
    }

    /**
     * Focuses the heading saved by applyTopBarStyling each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        // A11y: on resume focus the heading with the dialog title.
        NCWWebViewAccessibilityHelper.focusHeading(headingViewRef)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onResult(FormResult.Closed)
    }

    /**
     * Unregisters the sheet callback and drops pending accessibility work, destroys the WebView,
     * then clears the view references and pendingLoad so late layout, resize or load callbacks
     * return early.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.let { sheet ->
                val behavior = BottomSheetBehavior.from(sheet)
                bottomSheetCallback?.let { cb ->
                    behavior.removeBottomSheetCallback(cb)
                }
            }
        accessibilityHandler.removeCallbacksAndMessages(null)
        bottomSheetCallback = null
        contentRootRef = null
        webViewRef?.destroy()
        webViewRef = null
        headingViewRef = null
        pendingLoad = null
    }

    companion object {
        private const val LOG_TAG = "WebView"
        private const val JS_MESSAGE_INTERFACE = "chatAction"
        private const val EVENT_TYPE_KEY = "eventType"
        private const val EVENT_TYPE_SUBMIT = "SUBMIT_EVENT"
        private const val DATA_KEY = "data"
        private const val VALUES_KEY = "values"
        private const val LABEL_KEY = "label"
        private const val EVENT_PAYLOAD_PREFIX = "event://;LEARN_ATTRIBUTE_EVENT;"

        // half-sheet height as a fraction of the parent container height.
        private const val HALF_EXPANDED_RATIO = 0.65f
        /**
         * Used in resizeContentRoot after each content height change.
         */
        const val JS_DISPATCH_RESIZE = "window.dispatchEvent(new Event('resize'));"

        // Intercepting and route window.parent.postMessage calls from
        // the JS context to the Android native interface.
        private val BRIDGE_SCRIPT = """
            (function() {
                const oldPostMessage = window.parent.postMessage;
                window.parent.postMessage = function(message, targetOrigin) {
                    try {
                        if (window.$JS_MESSAGE_INTERFACE && window.$JS_MESSAGE_INTERFACE.postMessage) {
                            window.$JS_MESSAGE_INTERFACE.postMessage(JSON.stringify(message));
                        }
                    } catch (e) {
                        console.error(e);
                    }
                    if (typeof oldPostMessage === 'function') {
                        oldPostMessage(message, targetOrigin);
                    }
                };
            })();
        """.trimIndent()
    }
}
