/*
 * Detects user inactivity and fires a callback once per idle period. A repeating one-second check
 * compares elapsed realtime against the last recorded activity. That check starts on creation and
 * restarts on each timeout update. Callers refresh the activity time through updateLastActiveTime.
 * A separate one-shot countdown can be started and stopped on its own, and cleanup cancels both
 * timers.
 */
package unnamed

import android.os.CountDownTimer
import android.os.SystemClock
import com.obletor.chat.utils.logger.NCWLogEngine

/**
 * onTimeout runs at most once per idle period; activity or an update must clear hasTimedOut before
 * it can fire again.
 */
class NCWIdleTimeoutManager(
    internal var idleTimeoutMillis: Long,
    private val onTimeout: () -> Unit
) {
    
    private var timer: CountDownTimer? = null
    private var idleCheckTimer: CountDownTimer? = null
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not shift the idle duration; it
     * starts at construction time.
     */
    internal var lastActiveTime = SystemClock.elapsedRealtime()
    /**
     * Latches after a timeout so the per-second check does not repeat the callback.
     */
    var hasTimedOut = false
    private var isTimeoutEnabled = true
    
    companion object {
        private const val IDLE_CHECK_INTERVAL_MS = 1000L
        /**
         * One day in milliseconds; when the check timer runs out, it restarts itself.
         */
        private const val IDLE_CHECK_DURATION_MS = 86400000L
    }

    init {

        NCWLogEngine.logError(
            "IdleTimeoutManager created with idleTimeoutMillis=$idleTimeoutMillis (${idleTimeoutMillis / 1000}s)",
            tag = "TimeOut")
        // Checking starts right away, so a non-positive idleTimeoutMillis leaves no check running
        // until updateIdleTimeout is called.
        startIdleCheckTimer()
    }

    private fun secondsToMillis(seconds: Int): Long {
        return seconds * 1000L
    }

    private fun startIdleCheckTimer() {

        // Cancelling first keeps two check timers from both calling checkForTimeout each second.
        stopIdleCheckTimer()
        

        // Zero or negative means there is no timeout.
        if (idleTimeoutMillis <= 0 || !isTimeoutEnabled) {

            NCWLogEngine.logError(
                "Idle check timer not started - timeout is disabled or invalid",
                tag = "TimeOut"
            )
            return
        }
        
        // Checks for inactivity every second; restarts itself after a day while still enabled
        idleCheckTimer = object : CountDownTimer(IDLE_CHECK_DURATION_MS, IDLE_CHECK_INTERVAL_MS) {
            override fun onTick(millisUntilFinished: Long) {
                checkForTimeout()
            }
            
            override fun onFinish() {

                if (isTimeoutEnabled) {
                    startIdleCheckTimer()
                }
            }
        }.start()
        
        NCWLogEngine.logError(
            "Idle check timer started - will check every second",
            tag = "TimeOut"
        )
    }

    private fun stopIdleCheckTimer() {
        idleCheckTimer?.cancel()
        idleCheckTimer = null
    }

    fun updateIdleTimeout(idleTimeoutMillis: Long) {

        this.idleTimeoutMillis = idleTimeoutMillis
        this.isTimeoutEnabled = true
        // Resetting the activity time makes the new timeout count from now; updating to 30000 ms
        // fires no earlier than 30 s later.
        this.lastActiveTime = SystemClock.elapsedRealtime()
        this.hasTimedOut = false
        
        NCWLogEngine.logError(
            "Idle timeout updated to: ${idleTimeoutMillis / 1000} seconds",
            tag = "TimeOut"
        )
        
        startIdleCheckTimer()
    }

    /**
     * Only updateIdleTimeout turns checking back on, and it also restarts the timer.
     */
    fun disableTimeout() {
        this.isTimeoutEnabled = false
        this.hasTimedOut = false
        stopIdleCheckTimer()
        NCWLogEngine.logError(
            "Idle timeout disabled",
            tag = "TimeOut"
        )
    }

    /**
     * Clearing hasTimedOut lets a later idle period fire onTimeout again.
     */
    fun updateLastActiveTime(reason: String = "user-interaction") {
        this.lastActiveTime = SystemClock.elapsedRealtime()
        this.hasTimedOut = false

    }

    /**
     * Runs from the per-second tick and can also be called on demand.
     */
    fun checkForTimeout() {
        if (!isTimeoutEnabled) {

            NCWLogEngine.logError(
                "Timeout is disabled, skipping timeout check",
                tag = "TimeOut"
            )
            return
        }
        
        val currentTime = SystemClock.elapsedRealtime()
        // For example, last activity at 10000 ms and now 40000 ms gives 30000 ms, which triggers a
        // 30000 ms timeout.
        val inactiveDuration = currentTime - lastActiveTime

        if (!hasTimedOut && inactiveDuration >= idleTimeoutMillis) {
            // Set before onTimeout so the next tick cannot call it again; the callback may reset
            // it through updateLastActiveTime or updateIdleTimeout.
            hasTimedOut = true
            NCWLogEngine.logError(
                "Session timed out! User has been idle for ${idleTimeoutMillis / 1000} seconds",
                tag = "TimeOut"
            )
            onTimeout()
        }
    }

    /**
     * One-shot countdown that runs apart from idle checking, and any previous one is cancelled
     * first. delayMillis is truncated to whole milliseconds, so 1500.9 becomes 1500.
     */
    internal fun startTimer(
        delayMillis: Double,
        interval: Long = 1000,
        onFinish: () -> Unit
    ) {
        stopTimer()
        timer = object : CountDownTimer(delayMillis.toLong(), interval) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                onFinish()
            }
        }.start()
    }

    internal fun stopTimer() {
        timer?.cancel()
        timer = null
    }
    
    /**
     * Clean up resources when the manager is no longer needed
     */
    fun cleanup() {
        stopTimer()
        stopIdleCheckTimer()
        NCWLogEngine.logError(
            "IdleTimeoutManager cleaned up",
            tag = "TimeOut"
        )
    }
}
