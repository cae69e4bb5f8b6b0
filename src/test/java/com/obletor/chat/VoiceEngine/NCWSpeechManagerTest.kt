/*
 * Bot replies read aloud (job C16): a streamed reply is cleaned of markdown, split into sentences,
 * each sentence's audio is fetched from the backend stand-in and played in order; a message that
 * waits for an earlier one is still read when none of the earlier one's speech comes. An ellipsis
 * ends its sentence once; a stop drops the speech still fetched; a long message waits for a late
 * chunk, and a reset while the loop waits leaves the next message one loop.
 */
package com.obletor.chat.VoiceEngine

import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.logger.NCWContextProvider
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.ObletorSDKLogLevel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NCWSpeechManagerTest {
    private val backend = NCWBackendStandIn().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun replySentencesAreFetchedAndPlayedInOrder() {
        NCWChatSdk.baseUrl = backend.baseUrl
        NCWContextProvider.init(RuntimeEnvironment.getApplication())
        NCWLogEngine.setLogLevel(ObletorSDKLogLevel.INFO) // the player's debug log shows what it plays
        val manager = NCWSpeechManager(RuntimeEnvironment.getApplication())
        manager.botRefId = "bot-1"
        manager.conversationId = "c-1"
        var ended = false
        manager.onEndStream = { ended = true }

        manager.onNewPartialText("**Hello** there! See [our docs](https://docs.example.com) for more.")
        manager.onNewPartialText("Thanks for asking.")
        val start = System.currentTimeMillis()
        while (!ended && System.currentTimeMillis() - start < 20_000) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) // lets the player's clock run
            Thread.sleep(2)
        }

        // The stand-in's audio is a 44-byte WAV header and 800 bytes a word.
        val expected = listOf("Hello there!", "See our docs for more.", "Thanks for asking.")
            .map { "Starting playback: ${44 + 800 * it.split(" ").size} bytes" }
        assertEquals(expected, ShadowLog.getLogsForTag("NCWAudioPlayer").map { it.msg }.filter { it.startsWith("Starting") })
        assertTrue(ended)
    }

    @Test
    fun aWaitingMessageGoesOnWhenTheEarlierOnesSpeechFails() {
        NCWChatSdk.baseUrl = "http://127.0.0.1:1/" // nothing listens there
        NCWContextProvider.init(RuntimeEnvironment.getApplication())
        val manager = NCWSpeechManager(RuntimeEnvironment.getApplication())
        var failed = 0
        manager.onErrorStream = { failed++ }

        manager.onNewPartialText("First message.", true)
        manager.onNewPartialText("Second message.", true) // waits while the first is fetched
        val start = System.currentTimeMillis()
        while (failed < 2 && System.currentTimeMillis() - start < 10_000) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }

        assertEquals(2, failed)
    }

    @Test
    fun anEllipsisEndsItsSentenceOnce() {
        val sentences = mutableListOf<String>()
        val buffer = NCWSpeechTextBuffer(object : NCWSpeechTextBufferDelegate {
            override fun onTextProduced(buffer: NCWSpeechTextBuffer, text: String, isFinal: Boolean) { sentences += text }
            override fun onTextBufferReset(buffer: NCWSpeechTextBuffer) {}
            override fun onInitialTextReceived(buffer: NCWSpeechTextBuffer, text: String) {}
        })
        buffer.append("Wait... Then go.")
        buffer.flushFinalChunk()
        assertEquals(listOf("Wait.", "Then go."), sentences)
    }

    @Test
    fun speechStillFetchedAtAStopIsNotPlayedAfterIt() {
        val manager = voiceManager()
        var started = 0
        var ended = false
        manager.onStartStream = { started++ }
        manager.onEndStream = { ended = true }

        manager.onNewPartialText("First message.", true)
        manager.stop() // while its speech is fetched
        manager.onNewPartialText("Second message.", true)
        idle(20_000) { ended }

        assertEquals(listOf("Starting playback: ${44 + 800 * 2} bytes"), played("Starting"))
        assertEquals(1, started)
    }

    @Test
    fun aLongMessageWaitsForALateChunkAndAResetEndsTheWaitingLoop() {
        val manager = voiceManager()
        var ended = 0
        manager.onEndStream = { ended++ }
        val clip = runBlocking { manager.fetchAudioBytes("Word.") }!!

        manager.streamer.addChunk(0, clip, false)
        playFor(10_500)
        idle(500) // chunk 1 is late
        assertEquals("the message goes on after 10 s of speech", 0, ended)
        manager.streamer.reset() // while the loop waits for chunk 1
        manager.streamer.addChunk(0, clip, false)
        playFor(2_000)
        idle(3_600) // past the reset loop's inactivity window, within this one's
        assertEquals("the reset loop is gone", 0, ended)
        manager.streamer.addChunk(1, clip, true, true)
        idle(10_000) { ended > 0 }

        assertEquals(3, played("Playback ended").size)
        assertEquals(1, ended)
    }

    private fun voiceManager(): NCWSpeechManager {
        NCWChatSdk.baseUrl = backend.baseUrl
        NCWContextProvider.init(RuntimeEnvironment.getApplication())
        NCWLogEngine.setLogLevel(ObletorSDKLogLevel.INFO) // the player's debug log shows what it plays
        return NCWSpeechManager(RuntimeEnvironment.getApplication()).apply { botRefId = "bot-1"; conversationId = "c-1" }
    }

    /** Runs the main looper for about [ms] of wall time (the streamer's clock), or until [done]. */
    private fun idle(ms: Long, done: () -> Boolean = { false }) {
        val start = System.currentTimeMillis()
        while (!done() && System.currentTimeMillis() - start < ms) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /**
     * Plays the clip handed to the player next as if it lasted [ms]: the streamer times by the wall
     * clock, and the clip can't end while the main looper is held.
     */
    private fun playFor(ms: Long) {
        val count = played("Playback ended").size
        idle(10_000) { played("Starting").size > count }
        Thread.sleep(ms)
        idle(10_000) { played("Playback ended").size > count }
    }

    private fun played(kind: String) = ShadowLog.getLogsForTag("NCWAudioPlayer").map { it.msg }.filter { it.startsWith(kind) }
}
