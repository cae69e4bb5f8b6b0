/*
 * Ends the current chat conversation in the background, and optionally logs the user out, using
 * state held in NCWThemeUtils and NCWChatSdk. endActiveConversationIfNeeded is the entry point. It
 * checks for a stored conversation ID, forgets it, then starts an end-chat request built by
 * buildEndChatRequestBody and, if shouldLogout allows it, a separate logout request. Both requests
 * run as sibling coroutines on the IO dispatcher.
 */
package com.obletor.chat.utils.service

import android.content.Context
import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.endchat.NCWEndChatRequest
import com.obletor.chat.model.endchat.NCWEventData
import com.obletor.chat.model.endchat.NCWRequestBody
import com.obletor.chat.model.messages.NCWAdditionalAttributes
import com.obletor.chat.model.messages.NCWCustomAttribute
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.DeviceInfoUtil
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.toCustomParameters
import com.obletor.chat.utils.toEndChatRequestedAttribute
import com.obletor.chat.utils.toGeneratedByAttribute
import com.obletor.chat.utils.toNCWCustomAttributes
import com.obletor.chat.utils.toNCWUserDetailAttribute
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NCWConversationEndService {
    /**
     * Logs any uncaught failure from the background work. Because the scope has a plain Job rather
     * than a supervisor, one failing child also cancels its sibling.
     */
    private val backgroundExceptionHandler = CoroutineExceptionHandler { _, t ->
        NCWLogEngine.logError(
            "endActiveConversationIfNeeded failed: ${t.localizedMessage}",
            tag = "NCWConversationEndService"
        )
    }

    /**
     * Logout needs both conditions: the theme must enable it and a non-blank JWT must exist. A
     * missing endChat section makes the comparison with true false, so no logout happens.
     */
    internal fun shouldLogout(): Boolean {
        val isLogoutEnabled = NCWThemeUtils.themeData
            ?.endChat
            ?.isLogoutEnabled == true

        val jwt = NCWThemeUtils.getJwtToken()
        return isLogoutEnabled && !jwt.isNullOrBlank()
    }

    /**
     * Builds a CHAT_END widget event for the given conversation. A null bot reference or a null
     * conversation ID becomes an empty string rather than failing. The timestamp is taken when the
     * request is built.
     */
    internal fun buildEndChatRequestBody(
        additionalAttributes: NCWAdditionalAttributes,
        generatedConversationID: String?
    ): NCWEndChatRequest {
        return NCWEndChatRequest(
            botRefId = NCWChatSdk.botRefId ?: "",
            requestBody = NCWRequestBody(
                botId = NCWChatSdk.botRefId ?: "",
                channelName = "OBLETOR_WEB_WIDGET",
                conversationId = generatedConversationID ?: "",
                event = NCWEventData(
                    eventType = "WIDGET_EVENT",
                    subType = "CHAT_END"
                ),
                eventType = "INFO_PILL",
                persistInHistory = true,
                senderId = "OBLETOR",
                timestamp = System.currentTimeMillis(),
                type = "EVENT",
                additionalAttributes = additionalAttributes
            )
        )
    }

    /**
     * A null or empty stored conversation ID counts as no active conversation.
     */
    suspend fun hasActiveConversation(context: Context): Boolean {
        return !NCWThemeUtils.getConversationID(context).isNullOrEmpty()
    }

    fun endActiveConversationIfNeeded(context: Context) {
        val repository = NCWChatRepository(context)

        // A new scope is created on each call and is not cancelled here, so the work can outlive
        // the caller.
        val conversationScope = CoroutineScope(Dispatchers.IO + backgroundExceptionHandler)

        conversationScope.launch {
            if (!hasActiveConversation(context)) return@launch

            val botId = NCWChatSdk.botRefId
            val conversationID = NCWThemeUtils.getConversationID(context)

            // With a blank bot reference, neither the end-chat request nor the logout request is
            // sent.
            if (!botId.isNullOrBlank()) {
                // Forgotten as the chat's own end forgets it, so that the next launch starts a new one
                NCWThemeUtils.setConversationID(context, null)
                NCWThemeUtils.setExternalId(context, null)
                // Ends the conversation with device, user and SDK attributes attached
                launch {
                    // Attributes are added in a fixed order: device info, signed-in user details
                    // (if any), custom parameters, the voice flag, then the generated-by and
                    // end-chat-requested markers.
                    val customAttributes = mutableListOf<NCWCustomAttribute>()
                    customAttributes.addAll(
                        toNCWCustomAttributes(DeviceInfoUtil.getDeviceInfo(context))
                    )

                    NCWThemeUtils.signInUserDetails?.let { userDetails ->
                        toNCWUserDetailAttribute(userDetails)?.let { attrs ->
                            customAttributes.addAll(attrs)
                        }
                    }

                    customAttributes.addAll(toCustomParameters(NCWChatSdk.customParameters))

                    if (NCWChatSdk.updatedVoiceConfiguration?.enabled == true) {
                        customAttributes.add(NCWCustomAttribute(
                            type = "TEXT",
                            name = "digital_voice_enabled",
                            value = "true",
                            scope = "LIFE_TIME"))
                    }

                    customAttributes.add(toGeneratedByAttribute("SYSTEM"))
                    customAttributes.add(toEndChatRequestedAttribute(isEndChatRequested = true))

                    val request = buildEndChatRequestBody(
                        NCWAdditionalAttributes(customAttributes),
                        conversationID
                    )
                    repository.hitEndChatAPI(request)
                }
                // The logout runs concurrently with the end-chat call, and nothing orders the two
                // requests.
                if (shouldLogout()) {
                    launch {
                        // The JWT is read again inside the coroutine, so a token cleared after
                        // shouldLogout returns skips the logout.
                        NCWThemeUtils.getJwtToken()?.let { jwt ->
                            repository.hitLogoutApi(jwt, botId, "true")
                            NCWThemeUtils.setJwtToken(null)
                        }
                    }
                }
            }
        }
    }
}
