/*
 * Local logging (job H11): the host's log level sets what NCWLogEngine emits through android.util.Log,
 * and what is emitted is sanitized.
 */
package com.obletor.chat.utils.logger

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NCWLogEngineTest {
    /**
     * Level and enabled state live on the NCWLogEngine object, so enabled with INFO_AND_ABOVE is
     * put back for other tests.
     */
    @After
    fun restoreDefaults() {
        NCWLogEngine.isEnabled = true
        NCWLogEngine.filterLevel = NCWLogFilter.INFO_AND_ABOVE
    }

    /**
     * ShadowLog keeps every android.util.Log call, and reading only tag T leaves just this test's
     * lines.
     */
    private fun emitted() = ShadowLog.getLogsForTag("T").map { it.msg }

    @Test
    fun errorLevelDropsInfoAndKeepsSanitizedErrors() {
        NCWContextProvider.init(RuntimeEnvironment.getApplication())
        NCWLogEngine.setLogLevel(ObletorSDKLogLevel.ERROR)
        NCWLogEngine.logInfo("opened", tag = "T")
        NCWLogEngine.logError(arrayOf("failed", "token=abc123"), tag = "T")
        // The array's parts are joined with a space, and the token's value is masked in quotes.
        assertEquals(listOf("failed token=\"***\""), emitted())

        NCWLogEngine.setLogLevel(ObletorSDKLogLevel.NONE)
        NCWLogEngine.logError("silenced", tag = "T")
        // NONE suppresses even errors, so only the earlier line remains.
        assertEquals(1, emitted().size)
    }
}
