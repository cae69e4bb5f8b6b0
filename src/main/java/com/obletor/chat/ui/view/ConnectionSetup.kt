/*
 * Runs the steps that follow a chat connection. It sends a query carried over from search,
 * schedules a proactive greeting when there is no history, hides the connection header, starts
 * NCWService, reports MQTT_CONNECTED and starts the device-status timer. Several steps are posted
 * to the main looper with a 2000 ms delay, so they run on the main thread after this suspend
 * function returns.
 */
package com.obletor.chat.ui.view

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.helper.NCWDeviceStatusManager
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.NCWPublicEventKeys
import com.obletor.chat.utils.service.NCWService

internal suspend fun NCWChatActivity.setUpChatConnection() {
    // The isFirstTimeConversationEstablished flag makes this early timer start happen once per
    // activity, and only after a conversation id exists.
    if (!isFirstTimeConversationEstablished && conversationID != null) {
        isFirstTimeConversationEstablished = true
        deviceStatusManager?.startApiCallTimer()
    }
    val storedConversationId = NCWThemeUtils.getConversationID(this@setUpChatConnection)
    // With a stored conversation id and either greetings enabled or no theme yet, a pending search
    // query is sent at once; otherwise it is sent after the 2000 ms delay below.
    if (storedConversationId != null && (themeData == null || themeData?.isProActiveGreetings == true)){
        if (NCWThemeUtils.isFromSearch == true) {
            NCWThemeUtils.query?.let { sendMessage(it) }
            // Clearing the query and the flag after sending stops a later call from sending the
            // same query again.
            NCWThemeUtils.query = null
            NCWThemeUtils.isFromSearch = false
        }
    }
    else {
        if (!isHistoryChatAvailable && NCWThemeUtils.query == null) {
            Handler(Looper.getMainLooper()).postDelayed(
                { sendProactiveMessage("CONNECTED 2465") }, 2000
            )
        }

        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (NCWThemeUtils.isFromSearch == true) {
                    NCWThemeUtils.query?.let { sendMessage(it) }
                    NCWThemeUtils.query = null
                    NCWThemeUtils.isFromSearch = false
                }
            },
            2000
        )
    }

    // Auto-hide connection header after 2 seconds
    connectionHeader.postDelayed({
        connectionHeader.visibility = View.GONE

    }, 2000)


    val serviceIntent = Intent(this, NCWService::class.java)
    // From Android 8.0 (API 26) the service must be started through startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(this, serviceIntent)
    } else {
        startService(serviceIntent)
    }
    val eventValue = NCWPublicEvent.MQTT_CONNECTED.value
    val key = NCWPublicEventKeys.CONVERSATION_ID.key
    val pairsArray = ConversationPairs.createConversationPair(this, key)
    NCWEventReporter.reportEventToSDKConsumer(eventValue, pairsArray)

    if (deviceStatusManager == null) {
        deviceStatusManager = NCWDeviceStatusManager(chatViewModel = chatViewModel, botRefId = botRefId)
    }
    deviceStatusManager?.startApiCallTimer()

    // Connect the activity for SDK events and start alert monitoring
    Handler(Looper.getMainLooper()).postDelayed({
        NCWChatSdk.connectChatActivityForEvents(this@setUpChatConnection)

        // Send any pending history-related delivered and read events
        sendPendingHistoryDeliveredEvents()
        sendPendingHistoryReadEvents()
        startAlertMonitoring()

    }, 2000)
}
