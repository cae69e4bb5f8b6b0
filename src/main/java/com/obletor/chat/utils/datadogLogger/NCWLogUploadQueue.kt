/*
 * Buffers outgoing log HTTP requests and sends them on a background IO scope, with at most three
 * calls in flight. enqueue adds a request under the mutex and calls startNextIfPossible, which
 * moves requests from the buffer into running deliver coroutines. Each deliver calls
 * startNextIfPossible again when it finishes, so the queue drains one completion at a time. When
 * the device is offline, one delayed coroutine pauses all starts until its timer runs out. The
 * buffer, counters and flags are only changed while holding the mutex.
 */
package com.obletor.chat.utils.datadogLogger

import com.obletor.chat.utils.NCWAppUtils
import com.obletor.chat.utils.logger.NCWContextProvider
import com.obletor.chat.utils.logger.NCWLogEngine
import java.io.IOException
import java.util.ArrayDeque
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A queue for enqueueing log uploads.
 * - Buffers a limited number of pending log requests.
 * - Allows up to [MAX_CONCURRENT_UPLOADS] in-flight network calls.
 * - When the buffer is full and more requests arrive, the oldest pending ones are dropped to stay within buffer size.
 * - Waits with exponential backoff while there's no internet before resuming uploads.
 */
object NCWLogUploadQueue {

    // --- Constants ---
    private const val MAX_BUFFER_SIZE = 100
    /**
     * startNextIfPossible compares inFlightCount to this limit before taking requests from the
     * buffer.
     */
    private const val MAX_CONCURRENT_UPLOADS = 3
    /**
     * Across repeated offline waits the delays are 5, 10, 20, 40, 60, 60 seconds, because each
     * wait doubles the next one up to the cap.
     */
    private const val BASE_RETRY_DELAY_MS = 5000L   // initial 5 s
    private const val MAX_RETRY_DELAY_MS = 60000L   // cap at 60 s

    // --- HTTP client ---
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    // --- Coroutine scope & concurrency primitives ---
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        NCWLogEngine.logDebugContext(
            items = arrayOf("Unhandled error in LogUploadQueue coroutine: ${exception.message}"),
            tag = "RemoteLog"
        )
    }

    /**
     * These are vars so resetScope can replace them after the job has ended.
     */
    internal var job: CompletableJob
    internal var scope: CoroutineScope
    private val mutex = Mutex()

    init {
        job = SupervisorJob()
        scope = CoroutineScope(job + Dispatchers.IO + exceptionHandler)
    }

    // --- Internal state ---
    private val buffer = ArrayDeque<Request>()
    /**
     * Goes up when a request leaves the buffer and down in deliver's finally block.
     */
    private var inFlightCount = 0
    private var isWaitingForConnectivity = false
    private var currentRetryDelayMs = BASE_RETRY_DELAY_MS

    /**
     * Attempts to start uploads if there's room.
     */
    private suspend fun startNextIfPossible() {
        // Requests are gathered while holding the lock and launched after it is released, so
        // network calls never run while the mutex is held.
        val toSend = mutableListOf<Request>()

        mutex.withLock {
            // withLock releases the mutex on this early return.
            if (isWaitingForConnectivity || buffer.isEmpty()) return

            // Wait for connectivity if there is no internet
            if (!isConnected()) {
                scheduleConnectivityWaitLocked()
                return
            }

            // Start new uploads up to the concurrency limit
            while (inFlightCount < MAX_CONCURRENT_UPLOADS && buffer.isNotEmpty()) {
                // The loop condition already checks for an empty buffer, so the let branch always
                // runs here.
                buffer.pollFirst()?.let {
                    inFlightCount++
                    toSend.add(it)
                }
            }
        }

        // Outside lock: launch network I/O on the scope. ATOMIC runs deliver even when resetScope
        // cancels it before it starts, so its finally block gives back the slot counted above.
        for (request in toSend) {
            scope.launch(start = CoroutineStart.ATOMIC) {
                deliver(request)
            }
        }
    }

    /**
     * Executes the HTTP call.
     * Resets backoff on success; schedules offline wait on IOException.
     */
    private suspend fun deliver(request: Request) {
        try {
            // execute blocks the thread, which Dispatchers.IO allows. Any HTTP status, including
            // errors, counts as success because only thrown exceptions reach the catch blocks.
            client.newCall(request).execute().use { response ->
                NCWLogEngine.logInfo(
                    items = arrayOf("RemoteLog API Response -> ${response.code} ${request.url}"),
                    tag = "RemoteLog"
                )
            }

            mutex.withLock {
                // Reset backoff on success
                currentRetryDelayMs = BASE_RETRY_DELAY_MS
            }
        } catch (e: IOException) {
            NCWLogEngine.logDebugContext(
                items = arrayOf("RemoteLog API Failed -> ${e.message}"),
                tag = "RemoteLog"
            )

            mutex.withLock {
                // On offline error, schedule wait
                if (!isConnected()) {
                    // A failed request is never put back in the buffer. A failure while still
                    // connected starts no wait.
                    scheduleConnectivityWaitLocked()
                }
            }
        } catch (e: Exception) {
            // Non-IO exceptions: just log them
            NCWLogEngine.logDebugContext(
                items = arrayOf("RemoteLog API Failed -> ${e.message}"),
                tag = "RemoteLog"
            )
        } finally {
            // Runs on every outcome, so a failed call still frees its slot and lets the next
            // request start; NonCancellable keeps a cancelled upload from losing its slot.
            withContext(NonCancellable) {
                mutex.withLock {
                    inFlightCount--
                }
            }
            startNextIfPossible()
        }
    }

    /**
     * Waits (with exponential backoff) before retrying on connectivity.
     */
    private fun scheduleConnectivityWaitLocked() {
        // Only one wait coroutine can be pending at a time. Further callers just return.
        if (isWaitingForConnectivity) return
        isWaitingForConnectivity = true

        val delayAmount = currentRetryDelayMs
        // Increase delay for next time (capped)
        currentRetryDelayMs = (currentRetryDelayMs * 2).coerceAtMost(MAX_RETRY_DELAY_MS)

        scope.launch {
            delay(delayAmount)
            mutex.withLock {
                isWaitingForConnectivity = false
                // If network is back, reset backoff
                if (isConnected()) {
                    // If the device is still offline, the doubled delay is kept. The
                    // startNextIfPossible call that follows then starts a longer wait.
                    currentRetryDelayMs = BASE_RETRY_DELAY_MS
                }
            }
            startNextIfPossible()
        }
    }

    /**
     * Simple network check via NCWAppUtils helper.
     */
    private fun isConnected(): Boolean {
        // With no context or a failing check, the code reports online, so uploads are tried
        // anyway.
        val context = NCWContextProvider.getAppContextOrNull()
            ?: return true // if we can't get a context, assume online

        return try {
            NCWAppUtils.isNetworkAvailable(context)
        } catch (e: Exception) {
            true
        }
    }

    internal fun resetScope() {
        // Cancels pending waits but keeps buffered requests; uploads already taken from the buffer
        // still run to their end and free their slots. A new job is made only when the old one is
        // no longer active.
        job.cancelChildren()
        // The cancelled wait can no longer clear its flag, which would hold every later upload.
        isWaitingForConnectivity = false
        if (!job.isActive) {
            job = SupervisorJob()
            scope = CoroutineScope(job + Dispatchers.IO + exceptionHandler)
        }
    }

    /**
     * Public API: enqueue a log request.
     * If more than MAX_BUFFER_SIZE are pending, drop oldest.
     */
    fun enqueue(request: Request) {
        scope.launch {
            mutex.withLock {
                // At 100 pending requests, the oldest is removed before the new one is added, so
                // the size stays at 100.
                if (buffer.size >= MAX_BUFFER_SIZE) {
                    buffer.pollFirst()
                }
                buffer.addLast(request)
            }
            startNextIfPossible()
        }
    }
}
