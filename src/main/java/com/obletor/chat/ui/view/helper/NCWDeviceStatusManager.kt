/*
 * Periodically reports this device as "active" to the chat view model while the theme data has
 * push notifications switched on. The constructor reads the enabled flag and interval from
 * NCWThemeUtils, and updateThemeData later replaces them. startApiCallTimer first cancels any
 * earlier job, then starts a background loop that calls updateDeviceStatus and waits between
 * calls. The enabled flag is checked only when the timer starts, but the interval is read again on
 * every pass.
 */
package com.obletor.chat.ui.view.helper

import com.obletor.chat.model.device.NCWDeviceStatusRequest
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.ui.viewmodel.NCWChatViewModel
import com.obletor.chat.utils.NCWThemeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NCWDeviceStatusManager(
    private val chatViewModel: NCWChatViewModel,
    private val botRefId: String?
) {
    /**
     * Holds at most one running loop, because start always cancels the previous job first.
     */
    private var apiCallTimer: Job? = null
    private var themeData: NCWThemeResponse?

    private var isPushNotificationEnabled: Boolean
    /**
     * Example: a configured value of 10 becomes 30, and 60 stays 60.
     */
    private var intervalSeconds: Int

    init {
        themeData = NCWThemeUtils.themeData
        val pushNotification = themeData?.pushNotification
        // Push notifications require both the enabled and activeEnabled flags
        isPushNotificationEnabled = pushNotification != null && pushNotification.enabled && pushNotification.activeEnabled
        // Intervals below 30 seconds (or missing) are treated as 30
        intervalSeconds = maxOf(30, pushNotification?.activeIntervalSeconds ?: 30)
    }

    fun startApiCallTimer() {
        stopApiCallTimer()

        if (isPushNotificationEnabled) {
            // This scope belongs to no lifecycle, so the loop stops only when stopApiCallTimer
            // cancels the job.
            apiCallTimer = CoroutineScope(Dispatchers.IO).launch {
                while (isActive) {
                    updateDeviceStatus()
                    // The report is sent before the first wait, so it goes out at once. With an
                    // interval of 30, the wait is 30000 ms.
                    delay(intervalSeconds * 1000L)
                }
            }
        }
    }

    /**
     * If botRefId or the device token is null or empty, nothing is sent and no error is raised.
     */
    fun updateDeviceStatus(status: String = "active") {
        val currentBotRefId = botRefId
        val deviceToken = NCWThemeUtils.getDeviceToken()

        if (currentBotRefId != null && currentBotRefId.isNotEmpty() && !deviceToken.isNullOrEmpty()) {
            val request = NCWDeviceStatusRequest(status, deviceToken, currentBotRefId)
            chatViewModel.updateDeviceStatus(request)
        }
    }

    fun stopApiCallTimer() {
        apiCallTimer?.cancel()
        apiCallTimer = null
    }

    /**
     * Does not start or stop the timer. A new interval is used after the current wait ends.
     */
    fun updateThemeData(newThemeData: NCWThemeResponse?) {
        themeData = newThemeData
        val pushNotification = newThemeData?.pushNotification
        // Push notifications require both the enabled and activeEnabled flags
        isPushNotificationEnabled = pushNotification != null && pushNotification.enabled && pushNotification.activeEnabled
        // Intervals below 30 seconds (or missing) are treated as 30
        intervalSeconds = maxOf(30, pushNotification?.activeIntervalSeconds ?: 30)
    }
}
