package com.obletor.chat.ui.dialog

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.NCWBaseActivity
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.analyticsManager.NCWEventTracker

/**
 * Extension function for Fragment to open URL using configured launcher
 * Opens links in Custom Tabs or an external app based on openLinkInWebview config.
 * Tracks WEBVIEW_LINK_OPENED / EXTERNAL_LINK_OPENED / LINK_OPEN_FAILED (with `reason`) via
 * NCWBaseActivity.trackEventInternal when available, else directly via NCWEventTracker.
 */
fun Fragment.openUrl(url: String) {
    // A scheme typed in capitals (a keyboard's "Https://") is lowercased, as intent filters match it.
    var finalUrl = url.replace(Regex("^https?://", RegexOption.IGNORE_CASE)) { it.value.lowercase() }
    if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
        finalUrl = "https://$finalUrl"
    }
    // The scheme is used only in the analytics properties, so a parse exception or a null scheme
    // records "unknown" and the link is still opened.
    val scheme = try {
        Uri.parse(finalUrl).scheme ?: "unknown"
    } catch (e: Exception) {
        "unknown"
    }
    // This is null when the host activity isn't an NCWBaseActivity, and fireLinkEvent then tracks
    // directly through NCWEventTracker.
    val baseActivity = activity as? NCWBaseActivity

    if (NCWChatSdk.updatedOtherConfiguration.resolvedOpenLinkInWebview) {
        try {
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(requireContext(), Uri.parse(finalUrl))
            // This is assigned only after launchUrl returns without throwing, so a failed launch
            // leaves the earlier value in place.
            baseActivity?.lastOpenedWebviewUrl = finalUrl
            fireLinkEvent(baseActivity, "WEBVIEW_LINK_OPENED", "launchedURL" to finalUrl, "scheme" to scheme)
        } catch (e: Exception) {
            fireLinkEvent(
                baseActivity, "LINK_OPEN_FAILED",
                "launchedURL" to finalUrl, "scheme" to scheme, "reason" to (e.message ?: "Failed to open URL")
            )
        }
    } else {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
            fireLinkEvent(baseActivity, "EXTERNAL_LINK_OPENED", "launchedURL" to finalUrl, "scheme" to scheme)
        } catch (e: Exception) {
            fireLinkEvent(
                baseActivity, "LINK_OPEN_FAILED",
                "launchedURL" to finalUrl, "scheme" to scheme, "reason" to (e.message ?: "Failed to open URL")
            )
        }
    }
}

/** Color.parseColor reads #RRGGBB and #AARRGGBB only, so a CSS shorthand #RGB is widened first. */
internal fun parseHexColor(hex: String): Int =
    Color.parseColor(hex.replace(Regex("^#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])$"), "#\$1\$1\$2\$2\$3\$3"))

/**
 * Sends an event through the activity's trackEventInternal when an activity is given, otherwise
 * straight to NCWEventTracker with a payload assembled here.
 */
private fun fireLinkEvent(baseActivity: NCWBaseActivity?, eventName: String, vararg properties: Pair<String, Any?>) {
    if (baseActivity != null) {
        baseActivity.trackEventInternal(eventName, *properties)
    } else {
        val botRefId = NCWChatSdk.botRefId ?: ""
        // A missing or blank selected language code falls back to "en", and a null botRefId is
        // sent as an empty string.
        val language = NCWThemeUtils.themeData?.multilingual?.selectedCode?.takeIf { it.isNotBlank() } ?: "en"
        NCWEventTracker.trackEvent(
            eventName = eventName,
            arguments = NCWEventTracker.createJsonObject("", botRefId, language, *properties)
        )
    }
}
