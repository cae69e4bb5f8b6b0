/*
 * Groups alerts into high and medium priority lists and picks which are currently shown. An alert
 * counts as active when it is not archived and its schedule is active, and high priority always
 * comes before medium.
 */
package com.obletor.chat.model.theme

data class NCWAlertsConfig(
    val highPriorityAlerts: List<NCWAlertItem> = emptyList(),
    val mediumPriorityAlerts: List<NCWAlertItem> = emptyList(),
) {
    /**
     * The result takes both lists wholesale from newConfig and keeps nothing from the receiver, so
     * an empty list in newConfig clears that priority.
     */
    fun mergeWith(newConfig: NCWAlertsConfig): NCWAlertsConfig {
        return NCWAlertsConfig(
            highPriorityAlerts = newConfig.highPriorityAlerts,
            mediumPriorityAlerts = newConfig.mediumPriorityAlerts
        )
    }
    
    /**
     * Get the first active high priority alert
     */
    fun getActiveHighPriorityAlert(): NCWAlertItem? {
        // Returns the earliest qualifying entry in list order, or null if none qualify.
        return highPriorityAlerts.firstOrNull { !it.isArchived() && it.isScheduleActive()}
    }
    
    /**
     * Get the first active medium priority alert
     */
    fun getActiveMediumPriorityAlert(): NCWAlertItem? {
        return mediumPriorityAlerts.firstOrNull { !it.isArchived() && it.isScheduleActive()}
    }
    
    /**
     * Get any active alert (high priority first, then medium priority)
     */
    fun getActiveAlert(): NCWAlertItem? {
        // A medium alert is returned only when no high priority alert qualifies.
        return getActiveHighPriorityAlert() ?: getActiveMediumPriorityAlert()
    }

    /**
     * Get ALL active alerts (high priority first, then medium priority)
     */
    fun getAllActiveAlerts(): List<NCWAlertItem> {
        // Keeps the original order within each list, so the high priority alerts come first in the
        // result.
        val activeHighPriority = highPriorityAlerts.filter { !it.isArchived() && it.isScheduleActive() }
        val activeMediumPriority = mediumPriorityAlerts.filter { !it.isArchived() && it.isScheduleActive() }
        return activeHighPriority + activeMediumPriority
    }
}
