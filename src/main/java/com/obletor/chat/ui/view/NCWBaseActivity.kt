/*
 * The base of the SDK's screens: the theme data and the app's data store, the limit and session
 * dialogs, ending the chat with a reason, the reauthorization flag reset, the last URL opened in a
 * web view and the SDK's internal analytics events.
 */
package com.obletor.chat.ui.view

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.obletor.chat.R
import com.obletor.chat.model.endchat.NCWEventData
import com.obletor.chat.model.messages.NCWAdditionalAttributes
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.viewmodel.NCWChatViewModel
import com.obletor.chat.ui.viewmodel.hitEndChatAPI
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.analyticsManager.NCWEventTracker
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.service.NCWConversationEndService
import kotlinx.coroutines.launch

open class NCWBaseActivity : AppCompatActivity() {

    val themeData: NCWThemeResponse?
        get() = NCWThemeUtils.themeData

    val appDataStore by lazy { NCWAppDataStore(applicationContext) }

    /** The open conversation; kept here while the stored one is cleared, so the chat can still end. */
    var conversationID: String? = null

    var lastOpenedWebviewUrl: String? = null

    fun showLimitExceedPopup(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.okay, null).show()
    }

    /** [viewType] "session" or "logout" ends the chat on OK (see SessionTimeoutAction); "limit" only closes. */
    fun handleSessionTimeout(title: String, description: String, acceptTxt: String, viewType: String) {
        val onOk = SessionTimeoutAction(viewType)
        AlertDialog.Builder(this).setTitle(title).setMessage(description).setCancelable(false)
            .setPositiveButton(acceptTxt) { _, _ -> onOk() }.show()
    }

    fun resetBaseReauthFlags() = NCWChatSdk.resetReauthFlags()

    /** Sends the end-chat event with [reason] (SESSION_EXPIRE, CHAT_END) and closes once answered. */
    fun hitEndChatAPI(reason: String) {
        val base = NCWConversationEndService.buildEndChatRequestBody(NCWAdditionalAttributes(), conversationID)
        val viewModel = ViewModelProvider(this)[NCWChatViewModel::class.java]
        viewModel._endChatResponse.observe(this) { finish() }
        viewModel.hitEndChatAPI(base.copy(requestBody = base.requestBody.copy(event = NCWEventData("WIDGET_EVENT", reason))))
    }

    fun trackEventInternal(eventName: String, vararg properties: Pair<String, Any?>) {
        val language = themeData?.multilingual?.selectedCode?.takeIf { it.isNotBlank() } ?: "en"
        NCWEventTracker.trackEvent(
            eventName,
            NCWEventTracker.createJsonObject(conversationID.orEmpty(), NCWChatSdk.botRefId.orEmpty(), language, *properties)
        )
    }

    private fun SessionTimeoutAction(from: String): () -> Unit = {
        if (from == "session") {
            // The save runs in a coroutine, so it may finish after hitEndChatAPI starts.
            lifecycleScope.launch {
                appDataStore.saveDismissMode(null)
            }
            NCWThemeUtils.signInUserDetails = null
            NCWThemeUtils.setConversationID(this, null)
            themeData?.isProActiveGreetings = false
            resetBaseReauthFlags()
            hitEndChatAPI("SESSION_EXPIRE")
        } else if (from == "logout") {
            NCWThemeUtils.signInUserDetails = null
            hitEndChatAPI("CHAT_END")
        }
    }
}
