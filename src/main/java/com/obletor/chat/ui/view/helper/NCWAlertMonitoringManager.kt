/*
 * Schedules and shows high priority alerts from the SDK's alert configuration as bottom sheets
 * over the given activity. startAlertMonitoring clears any earlier schedule, then for each active
 * alert either posts a delayed show on a main-thread Handler or shows it at once.
 * stopAlertMonitoring cancels everything that was posted. The handler and the list of posted
 * runnables are the state the two share, so queued alerts keep firing until stop is called;
 * showHighPriorityAlert then drops any that arrive while the activity is finishing or destroyed.
 * Confirming an alert reports a public event, tracks it through the callback and then calls
 * onStopAlertAction.
 */
package com.obletor.chat.ui.view.helper

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.obletor.chat.VoiceEngine.ErrorMessageAppender
import com.obletor.chat.model.theme.NCWAlertItem
import com.obletor.chat.ui.dialog.NCWAlertBottomSheet
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.NCWPublicEventKeys
import com.obletor.chat.utils.logger.NCWLogEngine

/**
 * Manages high priority alert monitoring and display
 */
class NCWAlertMonitoringManager(
    private val activity: FragmentActivity,
    private val conversationID: String?,
    private val onStopAlertAction: () -> Unit,
    private val trackEventCallback: (String) -> Unit
) {

    /**
     * Created fresh on each start and set to null on stop; because it uses the main looper, every
     * posted alert is shown on the UI thread.
     */
    private var alertCheckHandler: Handler? = null
    /**
     * Holds every runnable that start posts, so stop can remove each one before the list is
     * cleared.
     */
    private val scheduledAlertRunnables = mutableListOf<Runnable>()

    /**
     * Start monitoring high priority alerts
     */
    fun startAlertMonitoring() {
        // Stop any existing monitoring first
        stopAlertMonitoring()
        
        // Because stop ran first, alerts scheduled by an earlier start are cancelled rather than
        // posted a second time.
        try {
            val alertsConfig = NCWChatSdk.getUpdatedAlertsDataConfiguration()
            // One timestamp is taken for all alerts, so every delay and window check compares
            // against the same instant.
            val currentTime = System.currentTimeMillis()
            
            // Initialize handler for alert checking
            alertCheckHandler = Handler(Looper.getMainLooper())
            
            alertsConfig.highPriorityAlerts.forEach { alert ->
                if (!alert.isArchived() && alert.schedule.isEnabled) {
                    // Only schedules with exactly two start/end entries are used; any other size
                    // skips the alert without logging.
                    val startEndDates = alert.schedule.startEndDateTime
                    if (startEndDates.size == 2) {
                        // Get adjusted start and end times
                        val adjustedStartTime = alert.schedule.adjustedStartTime
                        val adjustedEndTime = alert.schedule.adjustedEndTime
                        
                        NCWLogEngine.logInfo("NCWAlertMonitoringManager", "High alert: adjustedStart=$adjustedStartTime, adjustedEnd=$adjustedEndTime, current=$currentTime")
                        
                        // Check if we need to show now or schedule for later
                        val delayUntilAlert = adjustedStartTime - currentTime
                        // Example: start=10000 and now=4000 give a delay of 6000, so the alert is
                        // posted to run after 6 s. With now=12000 and end=15000 it is shown at
                        // once. With now=20000 neither branch matches and the expired alert is
                        // dropped. Since the first branch takes every delay above zero, the range
                        // branch in effect only tests now <= end.
                        when {
                            // If start time is in the future, schedule the alert
                            delayUntilAlert > 0 -> {
                                val showAlertRunnable = Runnable {
                                    showHighPriorityAlert(alert)
                                }
                                // The runnable is added before posting so stop can always find it;
                                // it stays in the list after it has run.
                                scheduledAlertRunnables.add(showAlertRunnable)
                                alertCheckHandler?.postDelayed(showAlertRunnable, delayUntilAlert)
                                NCWLogEngine.logInfo("NCWAlertMonitoringManager", "Scheduled high priority alert to show in ${delayUntilAlert}ms")
                            }
                            // If current time is within the alert window, show immediately
                            currentTime in adjustedStartTime..adjustedEndTime -> {
                                showHighPriorityAlert(alert)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If something fails partway through the loop, the alerts already posted stay
            // scheduled and stay in the list, so a later stop still cancels them.
            NCWLogEngine.logError("NCWAlertMonitoringManager", ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error setting up alert monitoring: ")))
        }
    }

    /**
     * Stop all alert monitoring
     */
    fun stopAlertMonitoring() {
        try {
            // Cancel all scheduled alert runnables
            scheduledAlertRunnables.forEach { runnable ->
                alertCheckHandler?.removeCallbacks(runnable)
            }
            scheduledAlertRunnables.clear()
            
            // Clean up handler
            alertCheckHandler?.removeCallbacksAndMessages(null)
            alertCheckHandler = null
            
            NCWLogEngine.logInfo("NCWAlertMonitoringManager", "Stopped alert monitoring")
        } catch (e: Exception) {
            NCWLogEngine.logError("NCWAlertMonitoringManager", ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error stopping alert monitoring: ")))
        }
    }


    /**
     * Show high priority alert in a bottom sheet
     */
    private fun showHighPriorityAlert(alert: NCWAlertItem) {
        try {
            // Check if activity is still valid
            if (activity.isFinishing || activity.isDestroyed) {
                // A delayed runnable can fire while the activity is closing; such alerts are
                // dropped and not retried.
                return
            }
            
            // Try to get the fragment manager with null safety
            val fragmentManager = try {
                activity.supportFragmentManager
            } catch (e: Exception) {
                NCWLogEngine.logError("NCWAlertMonitoringManager", "Failed to get fragment manager: ${e.message}")
                return
            }
            
            // Only show if the fragment manager has not saved its state yet
            if (!fragmentManager.isStateSaved) {
                // DialogFragment.show commits a transaction, and that commit throws once state is
                // saved. An alert that fires while the activity is stopped is therefore skipped
                // and never retried.
                val theme = NCWChatSdk.getUpdatedAlertThemeConfiguration()
                // The first callback does nothing. The second reports the confirmation; a null
                // conversationID is sent as the text "null" because toString is called on it.
                val bottomSheet = NCWAlertBottomSheet.newInstance(
                    alertItem = alert,
                    themeConfig = theme.highAlertConfig,
                    isHighPriority = true,
                    {},
                    {
                        // Report the confirmation to the SDK consumer
                        NCWEventReporter.reportEventToSDKConsumer(
                            NCWPublicEvent.RESUME_LATER_CONFIRMED.value,
                            NCWPublicEventKeys.CONVERSATION_ID.key to conversationID.toString()
                        )
                        // Track analytics
                        try {
                            // Tracking errors are caught here so that onStopAlertAction still runs
                            // after the analytics call fails.
                            trackEventCallback("Return Later Confirmed")
                        } catch (trackingException: Exception) {
                            NCWLogEngine.logError("NCWAlertMonitoringManager", ErrorMessageAppender.appendErrorMessage(trackingException, StringBuilder("Error tracking analytics: ")))
                        }
                        onStopAlertAction()
                    },
                    false
                )
                

                // Nothing looks up this tag beforehand, so two alerts firing close together each
                // add their own sheet.
                bottomSheet.show(fragmentManager, "NCWHighAlertInChat")
            }
        } catch (e: Exception) {
            NCWLogEngine.logError("NCWAlertMonitoringManager", ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error showing high priority alert: ")))
        }
    }
}
