/*
 * Splits a millisecond count into whole hours, minutes and seconds, zero-pads each one, and builds
 * a sentence that leaves out leading units that are zero. formatCountdownMessage calls
 * calculateTimeComponents, which pads each value through formatWithLeadingZero. pluralize then
 * chooses each unit's suffix from the numeric field, not from the padded string. Every method is a
 * pure function with no shared state, so calls can come in any order.
 */
package com.obletor.chat.utils

/**
 * Utility object for countdown message formatting and time calculations.
 */
object NCWCountdownUtils {

    // ======================== TIME CALCULATION METHODS ========================

    /**
     * Formats a countdown message based on the remaining milliseconds.
     *
     * @param remainingMs Remaining time in milliseconds.
     * @param prefix Base message to prepend to the countdown.
     * @return Formatted countdown message string.
     */
    fun formatCountdownMessage(remainingMs: Long, prefix: String): String {
        // Example: 3,725,000 ms gives 1, 2 and 5, so the result is "prefix 01 hour, 02 minutes, 05
        // seconds.".
        val timeComponents = calculateTimeComponents(remainingMs)

        // Hours are checked first, so any nonzero hour count keeps the minutes even when they are
        // zero ("00 minutes"). Below one minute only seconds remain, and under one second the
        // result is "00 seconds".
        return when {
            timeComponents.hours > 0 -> {
                "$prefix ${timeComponents.hoursStr} ${pluralize("hour", timeComponents.hours)}, " +
                        "${timeComponents.minutesStr} ${pluralize("minute", timeComponents.minutes)}, " +
                        "${timeComponents.secondsStr} ${pluralize("second", timeComponents.seconds)}."
            }
            timeComponents.minutes > 0 -> {
                "$prefix ${timeComponents.minutesStr} ${pluralize("minute", timeComponents.minutes)}, " +
                        "${timeComponents.secondsStr} ${pluralize("second", timeComponents.seconds)}."
            }
            else -> {
                "$prefix ${timeComponents.secondsStr} ${pluralize("second", timeComponents.seconds)}."
            }
        }
    }

    /**
     * Calculates and formats time components from milliseconds.
     *
     * @param remainingMs Remaining time in milliseconds.
     * @return TimeComponents data class with formatted time values.
     */
    fun calculateTimeComponents(remainingMs: Long): TimeComponents {
        // Integer division truncates toward zero, so 1,999 ms counts as 1 second.
        val seconds = (remainingMs / 1000) % 60
        val minutes = (remainingMs / (1000 * 60)) % 60
        // Hours take no modulo, so 90,000,000 ms gives 25 hours.
        val hours = remainingMs / (1000 * 60 * 60)

        return TimeComponents(
            hours = hours,
            minutes = minutes,
            seconds = seconds,
            hoursStr = formatWithLeadingZero(hours),
            minutesStr = formatWithLeadingZero(minutes),
            secondsStr = formatWithLeadingZero(seconds)
        )
    }

    /**
     * Formats a time value with leading zero if less than 10.
     *
     * @param value Time value to format.
     * @return Formatted string with leading zero if needed.
     */
    fun formatWithLeadingZero(value: Long): String {
        // 7 becomes "07", 12 stays "12", and 120 stays "120", because values of two or more digits
        // are never cut.
        return if (value < 10) "0$value" else value.toString()
    }

    /**
     * Adds plural suffix to time unit based on value.
     *
     * @param word Time unit name (hour, minute, second).
     * @param count Time value to check for plural.
     * @return Unit name with appropriate plural suffix.
     */
    fun pluralize(word: String, count: Long): String {
        // Only exactly 1 is singular, so a count of 0 reads "seconds".
        return if (count == 1L) word else "${word}s"
    }

    // ======================== NESTED DATA CLASSES ========================

    /**
     * Data class to hold formatted time components.
     */
    data class TimeComponents(
        val hours: Long,
        val minutes: Long,
        val seconds: Long,
        val hoursStr: String,
        val minutesStr: String,
        val secondsStr: String
    )
}
