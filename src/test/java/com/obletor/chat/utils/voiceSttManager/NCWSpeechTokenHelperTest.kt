/*
 * The speech-to-text token (job C16): fetched from the backend stand-in, cached until it nears
 * expiry, and one request serves callers that ask while it runs.
 */
package com.obletor.chat.utils.voiceSttManager

import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.init.NCWChatSdk
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NCWSpeechTokenHelperTest {
    private val backend = NCWBackendStandIn().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun tokenIsCachedUntilItNearsExpiryAndShared() = runBlocking {
        NCWChatSdk.baseUrl = backend.baseUrl
        NCWChatSdk.botRefId = "bot-1"
        val helper = NCWSpeechTokenHelper
        helper.mainDispatcher = Dispatchers.IO // the test thread is the main looper's
        // One thread, so the second call below is handled while the first one's request waits to run.
        helper.ioDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        val first = helper.fetchToken("c-1")!!
        assertEquals("local", first.region)
        assertEquals(first, helper.fetchToken("c-1"))
        // The stand-in's tokens last 600 s: a 600 s margin counts as near expiry.
        val renewed = helper.fetchTokenAsync(expiryBuffer = 600, conversationId = "c-1")!!.payload!!.token
        assertNotEquals(first.token, renewed)

        val tokens = mutableListOf<String?>()
        val done = CountDownLatch(2)
        repeat(2) { helper.fetchToken(true, 45, "c-1") { tokens += it?.payload?.token; done.countDown() } }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(1, tokens.distinct().size)
    }
}
