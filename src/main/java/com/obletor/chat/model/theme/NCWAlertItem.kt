/*
 * Holds one alert: title, HTML details, an optional link button and its schedule. An alert is
 * active when it is not archived and its schedule is either off or spans the current time.
 */
package com.obletor.chat.model.theme

import com.google.gson.annotations.SerializedName

data class NCWAlertItem(
    val title: String = "",
    val details: String = "",
    val button: NCWAlertButton = NCWAlertButton(),
    val schedule: NCWAlertSchedule = NCWAlertSchedule(),
    @SerializedName("isArchived")
    private val archived: Boolean = false
) {
    fun isArchived(): Boolean = archived

    fun isScheduleActive(): Boolean {
        if (!schedule.isEnabled) return true
        if (schedule.startEndDateTime.size < 2) return false
        return System.currentTimeMillis() in schedule.adjustedStartTime..schedule.adjustedEndTime
    }
}

data class NCWAlertButton(
    val isEnabled: Boolean = false,
    val label: String = "",
    val url: String = ""
)
