/*
 * The idle timeout (job C11): the callback fires once after the idle period, activity re-arms it.
 */
package unnamed

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NCWIdleTimeoutManagerTest {
    @Test
    fun firesOncePerIdlePeriodAndActivityRearmsIt() {
        var fired = 0
        // The timeout is 3,000 ms, and the main looper's clock is advanced by hand.
        val manager = NCWIdleTimeoutManager(3_000) { fired++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, fired)
        // After 7 s in total it has fired only once, not twice, so firing does not re-arm it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, fired)
        manager.updateLastActiveTime()
        // Activity re-arms it, so 5 s later it fires again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, fired)
        // Cleanup drops any callback still pending on the looper.
        manager.cleanup()
    }
}
