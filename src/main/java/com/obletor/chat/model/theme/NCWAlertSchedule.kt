/*
 * Describes an alert's enabled flag, duration and start/end timestamp pair, exposing both
 * timestamps shifted by utcOffsetInMs.
 */
package com.obletor.chat.model.theme

data class NCWAlertSchedule(
    val isEnabled: Boolean = false,
    val durationType: String = "seconds",
    val alertDuration: Int = 30,
    val startEndDateTime: List<Long> = emptyList(),
    val utcOffsetInMs: Long = 0L
) {
    // Calculate the schedule timestamps by subtracting UTC offset
    val adjustedStartTime: Long
        get() = if (startEndDateTime.size >= 2) {
            // Needs at least two entries, else 0; e.g. start 10000 with offset 3000 yields 7000.
            startEndDateTime[0] - utcOffsetInMs
        } else 0L
    
    val adjustedEndTime: Long
        get() = if (startEndDateTime.size >= 2) {
            startEndDateTime[1] - utcOffsetInMs
        } else 0L
    
}
