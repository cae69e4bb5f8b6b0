/*
 * Screen-reader support for the web form sheet: its title is a heading that gets focus, the
 * WebView is exposed to accessibility services, and a page that exposes nothing readable still gets
 * a label and a hint once it has loaded.
 */
package com.obletor.chat.ui.view.helper

import android.os.Handler
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

internal object NCWWebViewAccessibilityHelper {

    private const val CONTENT_FALLBACK_DELAY_MS = 1000L

    /** Hides an empty title or subtitle; returns the view that heads the sheet, if any. */
    fun applyHeadingSemantics(tvTitle: TextView, tvSubTitle: TextView, title: String?, subtitle: String?): View? {
        tvTitle.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
        tvSubTitle.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        val heading = if (!title.isNullOrBlank()) tvTitle else if (!subtitle.isNullOrBlank()) tvSubTitle else null
        heading?.let { ViewCompat.setAccessibilityHeading(it, true) }
        return heading
    }

    fun exposeWebViewContent(webView: WebView) {
        webView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        webView.isFocusable = true
    }

    /** After the page loads, a WebView with no description of its own is described by [fallbackLabel] and [fallbackHint]. */
    fun scheduleContentFallback(webView: WebView, fallbackLabel: String, fallbackHint: String, handler: Handler) {
        handler.postDelayed({
            if (!webView.contentDescription.isNullOrEmpty()) return@postDelayed
            webView.contentDescription = fallbackLabel
            ViewCompat.setAccessibilityDelegate(webView, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.hintText = fallbackHint
                }
            })
        }, CONTENT_FALLBACK_DELAY_MS)
    }

    fun focusHeading(heading: View?) {
        heading?.post { heading.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
    }
}
