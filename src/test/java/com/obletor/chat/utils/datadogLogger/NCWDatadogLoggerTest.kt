/*
 * Remote logging (job H11): an error log reaches the backend stand-in's log endpoint when the
 * theme's observability enables it, and nothing is sent when it doesn't; the upload queue goes on
 * sending after a reset that cancelled its offline wait or uploads it had launched.
 */
package com.obletor.chat.utils.datadogLogger

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import com.obletor.chat.model.datadog.NCWDatadogConfig
import com.obletor.chat.model.datadog.NCWObservabilityConfig
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWContextProvider
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NCWDatadogLoggerTest {
    private val backend = NCWBackendStandIn().start()

    @After
    fun stop() = backend.stop()

    private fun theme(enabled: Boolean) =
        NCWThemeResponse(observability = NCWObservabilityConfig(NCWDatadogConfig(isEnabled = enabled, isLogEnabled = true)))

    @Test
    fun errorLogReachesTheBackendOnlyWhenTheThemeEnablesIt() {
        NCWContextProvider.init(RuntimeEnvironment.getApplication())
        online()
        NCWLogUploadQueue.resetScope() // earlier screen tests may have left it waiting for a network
        NCWChatSdk.baseUrl = backend.baseUrl
        NCWChatSdk.botRefId = "bot-1"

        // A disabled theme drops the event before anything is queued.
        NCWThemeUtils.themeData = theme(enabled = false)
        NCWDatadogLogger.log(NCWDatadogLogEvent.error("dropped", IllegalStateException("x")))
        NCWThemeUtils.themeData = theme(enabled = true)
        NCWDatadogLogger.log(NCWDatadogLogEvent.error("sent", IllegalStateException("boom")))

        val start = System.currentTimeMillis()
        while (backend.recorded.isEmpty() && System.currentTimeMillis() - start < 10_000) Thread.sleep(20)
        val (path, body) = backend.recorded.single()
        assertEquals("api/v1/datadog", path)
        val log = body.getAsJsonObject("requestBody")
        assertEquals(listOf("sent", "error", "bot-1", "java.lang.IllegalStateException: boom"),
            listOf("message", "logLevel", "botRefId", "error").map { log[it].asString })
    }

    @Test
    fun theUploadQueueSendsAfterResetScopeCancelsItsOfflineWaitOrUploadsNotYetRun() {
        NCWContextProvider.init(RuntimeEnvironment.getApplication()) // offline until online()
        // The queue's coroutines run on this thread, one step at a time, when runTasks is called.
        val tasks = ArrayDeque<Runnable>()
        fun runTasks() { while (tasks.isNotEmpty()) tasks.removeFirst().run() }
        fun log(message: String) = Request.Builder().url(backend.baseUrl + "api/v1/datadog")
            .post("{\"message\": \"$message\"}".toRequestBody("application/json".toMediaType())).build()
        val ioScope = NCWLogUploadQueue.scope
        NCWLogUploadQueue.resetScope()
        NCWLogUploadQueue.scope = CoroutineScope(NCWLogUploadQueue.job + Executor { tasks.addLast(it) }.asCoroutineDispatcher())
        try {
            NCWLogUploadQueue.enqueue(log("offline"))
            runTasks() // no network: the queue waits 5 s before it tries again
            NCWLogUploadQueue.resetScope()
            runTasks()
            online()
            repeat(3) {
                NCWLogUploadQueue.enqueue(log("early $it"))
                tasks.removeFirst().run() // takes the buffered logs and launches their uploads
                NCWLogUploadQueue.resetScope() // before those uploads ran
                runTasks()
            }
            NCWLogUploadQueue.enqueue(log("last"))
            runTasks()
        } finally {
            NCWLogUploadQueue.scope = ioScope
        }
        assertEquals(listOf("offline", "early 0", "early 1", "early 2", "last"), backend.recorded.map { it.second["message"].asString })
    }

    /** Robolectric's network has no capabilities; the upload queue waits for one with internet. */
    private fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }
}
