/*
 * Holds handoff settings: two string lists, one for within and one for outside operating hours,
 * plus a failure message.
 */
package com.obletor.chat.model.theme

data class NCWCustomHandoffConfig(
    val outsideOperatingHoursHandoffEnabled: List<String>,
    val unsuccessfulConnectionMessage: String,
    val withinOperatingHoursHandoffEnabled: List<String>
)
