/*
 * Runs the WebView of an HTML chat message: it refuses every navigation, and after each page load
 * it injects a click bridge and then applies the message's saved form state. The holder reveals
 * the WebView only once that state script has finished, or on a posted callback when there is no
 * script, so the page is not shown before its state is restored.
 */
package com.obletor.chat.ui.view

import android.webkit.WebView
import android.webkit.WebViewClient

import com.obletor.chat.model.NCWMessage
import com.obletor.chat.utils.logger.NCWLogEngine

class HtmlWebViewClient(
    private val message: NCWMessage,
    private val holder: NCWChatAdapter.HtmlWebViewHolder
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?
    ): Boolean {
        // Returning true tells the WebView the URL was handled, so every link or redirect inside
        // the page is stopped and only logged.
        NCWLogEngine.logError("HtmlWebView", "Blocked navigation to: $url")
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Forwards clicks on [data-event] elements to the native bridge
        val clickBridgeJs = """
            (function() {
                document.addEventListener('click', function(e) {
                    const el = e.target.closest('[data-event]');
                    if (!el) return;

                    const eventType = el.getAttribute('data-event');
                    const payload = el.getAttribute('data-payload');

                    if (eventType === 'SUBMIT_EVENT' && payload) {
                        try {
                            const data = JSON.parse(payload);
                            // AndroidBridge is injected by the native
                            // WebViewCompat.addWebMessageListener bridge and
                            // exposes a restricted postMessage() channel.
                            if (window.AndroidBridge && window.AndroidBridge.postMessage) {
                                window.AndroidBridge.postMessage(JSON.stringify({
                                    eventType: eventType,
                                    data: data
                                }));
                            }
                        } catch(err) {
                            console.error('Error parsing payload:', err);
                        }
                    }

                    e.preventDefault();
                    e.stopPropagation();
                }, true);
            })();
        """.trimIndent()

        // The listener runs in the capture phase and cancels every click on a [data-event]
        // element, but only a SUBMIT_EVENT whose payload parses as JSON reaches the bridge.
        view?.evaluateJavascript(clickBridgeJs, null)

        // Reveal the WebView once the state update script has run.
        val stateUpdateJs = NCWHtmlFormStateHelper.buildStateUpdateJs(
            message.htmlState,
            message.stateUpdateAttributes
        )

        // Both branches need a non-null view; with a null view the WebView is never revealed.
        if (stateUpdateJs != null && view != null) {
            view.evaluateJavascript(stateUpdateJs) {
                holder.revealWebView(view)
            }
        } else if (view != null) {
            // With no state script, the reveal goes through the view's message queue instead of
            // running at once.
            view.post { holder.revealWebView(view) }
        }
    }
}
