/*
 * The alert countdown text (job C13): leading zero units are left out, units are padded and
 * pluralised by their value.
 */
package com.obletor.chat.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class NCWCountdownUtilsTest {
    @Test
    fun countdownDropsLeadingZeroUnitsAndPluralises() {
        assertEquals("Starts in 01 hour, 00 minutes, 05 seconds.", NCWCountdownUtils.formatCountdownMessage(3_605_000, "Starts in"))
        assertEquals("Ends in 02 minutes, 01 second.", NCWCountdownUtils.formatCountdownMessage(121_999, "Ends in"))
        assertEquals("Ends in 00 seconds.", NCWCountdownUtils.formatCountdownMessage(999, "Ends in"))
    }
}
