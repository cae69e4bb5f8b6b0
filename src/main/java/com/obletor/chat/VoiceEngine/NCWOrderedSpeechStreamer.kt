/*
 * Buffers audio chunks in a sorted map keyed by sequence number and plays them strictly in
 * ascending order through the player, one at a time, awaiting each chunk's completion callback
 * before taking the next. addChunk stores a chunk and, when no loop is running, launches the
 * playback loop on a main-dispatcher scope. The loop ends when the marked last chunk has played,
 * when no chunk has arrived or played for the inactivity window, or when its total wait passes the
 * absolute cap. Each exit launches a monitor that polls the player until it goes quiet and then
 * calls onStreamEnd once per message, guarded by streamEndTriggered. reset cancels a running loop
 * and clears per-message state;
 * stop also cancels the scope and stops the player; release cancels the scope and releases the
 * player.
 */
package com.obletor.chat.VoiceEngine

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

import com.obletor.chat.utils.logger.NCWLogEngine

import java.util.concurrent.ConcurrentSkipListMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A specialized audio streamer for handling ordered, chunked audio responses,
 * such as from Text-to-Speech (TTS) services. It buffers audio chunks that may
 * arrive out of order and plays them in the correct sequence.
 *
 * @param context The Android context, required for the underlying [NCWAudioPlayer].
 */
class NCWOrderedSpeechStreamer(
    private val context: Context,
    private val speechManager: NCWSpeechManagerInterface
) {
    companion object {
        /**
         * The loop ends when no addChunk call has happened, and no chunk has finished playing, for
         * this long while it waits for a missing sequence.
         */
        private const val INACTIVITY_TIMEOUT_MS = 5_000L
        /**
         * Caps the time the loop spends waiting for missing chunks, playback time not included. For
         * example, if chunks have played for 12 000 ms and the next sequence is then missing, the
         * loop waits for it as long as the inactivity window allows.
         */
        private const val ABSOLUTE_TIMEOUT_MS = 10_000L
        private const val POLL_INTERVAL_MS = 50L
    }

    private val TAG = "NCWOrderedSpeechStreamer"

    /**
     * The skip-list map holds chunks that arrive out of order until their turn. Playing removes a
     * chunk, so each plays once, while a repeated sequence overwrites audio that has not played
     * yet.
     */
    private val audioChunks = ConcurrentSkipListMap<Int, ByteArray>()
    /**
     * The next sequence the loop will take. Only the loop advances it, and only reset or stop
     * return it to 0.
     */
    private var nextSequence = 0
    /**
     * Gates addChunk so only one loop is launched. It is true from the loop's first line until its
     * exit, including while waiting on a missing chunk.
     */
    private var isPlaying = false
    internal var player = NCWAudioPlayer(context)
    private var scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * The highest sequence flagged as last, or null while the end is unknown. It is cleared after
     * onStreamEnd fires.
     */
    private var lastChunkSequence: Int? = null
    /**
     * Keeps onStreamEnd to one call per message. Monitors check it, and addChunk clears it when a
     * new message starts.
     */
    private var streamEndTriggered = false
    /**
     * Each new monitor cancels the one stored here, so at most one runs at a time.
     */
    private var monitoringJob: Job? = null
    /**
     * The running playback loop, which reset cancels so that the next message starts one of its own.
     */
    private var playbackJob: Job? = null
    /**
     * Written by addChunk and read inside the loop. A value of 0 means no chunk since reset or
     * stop, which disables the inactivity timeout.
     */
    @Volatile private var lastChunkAddedTime: Long = 0L

    /**
     * Recreates the coroutine scope if it was previously cancelled.
     */
    internal fun ensureActiveScope() {
        // A coroutine launched in a cancelled scope is cancelled at once, so playback after stop
        // or release needs a fresh scope.
        if (!scope.isActive) {
            NCWLogEngine.logDebugContext("Creating new coroutine scope", tag = TAG)
            scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
        }
    }

    /**
     * Adds an audio chunk to the streamer. The chunk is stored, and if playback is not
     * already in progress, it kicks off a coroutine to play chunks in sequence.
     *
     * @param sequence Sequence number of the chunk.
     * @param audio Audio data of the chunk.
     * @param isFinal Final marker of the chunk; only logged.
     * @param isLastChunkOfMessage Whether this is the last chunk of the entire message.
     */
    fun addChunk(sequence: Int, audio: ByteArray, isFinal: Boolean, isLastChunkOfMessage: Boolean = false) {
        NCWLogEngine.logDebugContext("Adding chunk seq=$sequence, size=${audio.size}, isFinal=$isFinal, lastChunk=$isLastChunkOfMessage", tag = TAG)
        audioChunks[sequence] = audio
        // Every chunk restarts the inactivity window, even one whose sequence is far ahead of
        // nextSequence.
        lastChunkAddedTime = System.currentTimeMillis()

        // Reset the streamEndTriggered flag when starting a new message
        if (sequence == 0 || (sequence == nextSequence && !isPlaying)) {
            // Sequence 0, or the awaited chunk arriving while idle, marks a new message, so the
            // previous message's end flag must not suppress this message's onStreamEnd.
            streamEndTriggered = false
            NCWLogEngine.logDebugContext("Reset streamEndTriggered flag for new message", tag = TAG)
        }

        // Track the last chunk by its explicit flag, keeping the highest sequence marked so far
        if (isLastChunkOfMessage && (lastChunkSequence == null || sequence > lastChunkSequence!!)) {
            // Only a higher sequence replaces the mark, so a late flag on an earlier chunk cannot
            // move the end forward.
            lastChunkSequence = sequence
            NCWLogEngine.logDebugContext("Marked chunk $sequence as last in message", tag = TAG)
        }

        // A running loop finds this chunk in the map on its next pass, so no second loop is
        // needed.
        if (!isPlaying) {
            ensureActiveScope()
            // With Main.immediate, the loop starts right away when called on the main thread and
            // runs until its first suspension.
            playbackJob = scope.launch { playNextInOrder() }
        }
    }

    /**
     * The core playback loop. It continuously tries to play the next audio chunk in sequence.
     * It waits for a chunk if it's not yet available, stopping when the last chunk of the
     * message has been played or when waiting times out. Speech completion monitoring is
     * launched after the last chunk finishes playing or on a timeout.
     */
    @OptIn(UnstableApi::class)
    internal suspend fun playNextInOrder() {
        // Set before the first suspension, so further addChunk calls see a running loop.
        isPlaying = true
        NCWLogEngine.logDebugContext("Playback loop started. Expecting sequence $nextSequence, lastChunkSequence=$lastChunkSequence", tag = TAG)
        var playbackStartTime = System.currentTimeMillis()
        // When the last chunk finished playing; inactivity counts from this or the last addChunk.
        var playedUntil = 0L
        while (scope.isActive) {
            // remove both fetches and consumes the chunk, so null means the awaited sequence has
            // not arrived yet.
            val chunk = audioChunks.remove(nextSequence)
            if (chunk != null) {
                NCWLogEngine.logDebugContext("Playing chunk seq=$nextSequence, lastChunkSequence=$lastChunkSequence", tag = TAG)
                // Check if current chunk is explicitly marked as last
                val isLastInMessage = lastChunkSequence == nextSequence
                // Wait for playback of this chunk to finish before continuing
                val playbackCompleted = CompletableDeferred<Unit>()
                val chunkStartTime = System.currentTimeMillis()
                // The completion callback is the only thing that releases the await below, so
                // chunks never overlap.
                player.playAudio(chunk) {
                    NCWLogEngine.logDebugContext("Finished playing seq=${nextSequence}, isLastInMessage=$isLastInMessage", tag = TAG)
                    playbackCompleted.complete(Unit)
                    if (isLastInMessage) {
                        NCWLogEngine.logDebugContext("Last chunk of message played. Monitoring for speech completion.", tag = TAG)
                        // Cancel any previous monitoring before starting a new one
                        monitoringJob?.cancel()
                        // The monitor is launched from the callback, so it starts polling right
                        // after the last chunk finishes.
                        monitoringJob = scope.launch { monitorSpeechCompletion() }
                    }
                }
                playbackCompleted.await()
                // Playing is not waiting, so the absolute cap leaves the chunk's playback time out.
                playedUntil = System.currentTimeMillis()
                playbackStartTime += playedUntil - chunkStartTime
                // Advanced only after the chunk has finished, so nextSequence names the chunk
                // still needed.
                nextSequence++
                if (isLastInMessage) {
                    NCWLogEngine.logDebugContext("Last chunk processed, exiting playback loop.", tag = TAG)
                    break
                }
            } else {
                // No chunk found at nextSequence.
                // If lastChunkSequence is already < nextSequence, we are done.
                if (lastChunkSequence != null && nextSequence > lastChunkSequence!!) {
                    // For example, with lastChunkSequence 4 and nextSequence 5, every marked chunk
                    // has played.
                    NCWLogEngine.logDebugContext("All chunks processed (nextSequence=$nextSequence > lastChunkSequence=$lastChunkSequence), exiting playback loop.", tag = TAG)
                    break
                }

                val now = System.currentTimeMillis()
                val inactivityElapsed = now - maxOf(lastChunkAddedTime, playedUntil)
                val totalElapsed = now - playbackStartTime

                // Inactivity timeout is the primary completion signal: if no new chunk has arrived
                // (or finished playing) for INACTIVITY_TIMEOUT_MS, the stream is done.
                if (lastChunkAddedTime > 0L && inactivityElapsed >= INACTIVITY_TIMEOUT_MS) {
                    // For example, if the last chunk arrived at 1 000 ms and it is now 6 000 ms, 5
                    // 000 ms have elapsed and the stream is treated as ended.
                    NCWLogEngine.logError(TAG, "Inactivity timeout: no new chunk for ${inactivityElapsed}ms (threshold=${INACTIVITY_TIMEOUT_MS}ms). seq=$nextSequence, lastChunkSequence=$lastChunkSequence. Triggering stream end.")
                    // Cancel any previous monitoring before starting a new one
                    monitoringJob?.cancel()
                    monitoringJob = scope.launch { monitorSpeechCompletion() }
                    break
                }

                // Absolute timeout caps the total wait since the playback loop started.
                if (totalElapsed < ABSOLUTE_TIMEOUT_MS) {
                    NCWLogEngine.logDebugContext("Waiting for chunk seq=$nextSequence, lastChunkSequence=$lastChunkSequence, inactivity=${inactivityElapsed}ms/${INACTIVITY_TIMEOUT_MS}ms, total=${totalElapsed}ms/${ABSOLUTE_TIMEOUT_MS}ms", tag = TAG)
                    // Polls rather than waiting for a signal from addChunk, so a newly arrived
                    // chunk is seen within about 50 ms.
                    delay(POLL_INTERVAL_MS)
                } else {
                    // Reached only when the inactivity window has not expired but the loop has run
                    // past the cap.
                    NCWLogEngine.logError(TAG, "Absolute timeout: waited ${totalElapsed}ms total (cap=${ABSOLUTE_TIMEOUT_MS}ms). seq=$nextSequence, lastChunkSequence=$lastChunkSequence. Triggering stream end.")
                    // Cancel any previous monitoring before starting a new one
                    monitoringJob?.cancel()
                    monitoringJob = scope.launch { monitorSpeechCompletion() }
                    break
                }
            }
        }

        // Clearing the flag lets the next addChunk launch a new loop.
        isPlaying = false
        NCWLogEngine.logDebugContext("Playback loop ended. Final state: nextSequence=$nextSequence, lastChunkSequence=$lastChunkSequence", tag = TAG)
    }

    /**
     * Monitors the underlying audio player to determine when speech has actually stopped.
     */
    internal suspend fun monitorSpeechCompletion() {
        // Check if stream end has already been triggered to prevent double invocation
        if (streamEndTriggered) {
            // An earlier monitor has already ended this message.
            NCWLogEngine.logDebugContext("Stream end already triggered, skipping monitoring.", tag = TAG)
            return
        }

        // 600 checks with a 100 ms delay each gives the approximate 60 second bound.
        val maxChecks = 600 // ~60 seconds
        var checks = 0
        while (scope.isActive && checks < maxChecks) {
            if (streamEndTriggered) {
                // Another monitoring job already triggered it
                return
            }

            // The delay comes before the check, so the earliest end is about 100 ms after the
            // monitor launches.
            delay(100)
            checks++
            if (!player.isActive) {
                NCWLogEngine.logDebugContext("Bot has stopped speaking after $checks checks. Triggering stream end.", tag = TAG)
                // Double-check before triggering to avoid race condition
                synchronized(this@NCWOrderedSpeechStreamer) {
                    // The check is repeated under the instance lock, so two racing monitors cannot
                    // both call onStreamEnd.
                    if (!streamEndTriggered) {
                        streamEndTriggered = true
                        speechManager.onStreamEnd()
                        // Clearing the mark lets last-chunk tracking for the next message start
                        // over.
                        lastChunkSequence = null
                    } else {
                        NCWLogEngine.logDebugContext("Stream end already triggered by another thread, skipping.", tag = TAG)
                    }
                }
                break
            }
        }

        // Force stream end if we've been monitoring too long
        if (checks >= maxChecks && !streamEndTriggered) {
            NCWLogEngine.logDebugContext("Maximum checks reached, forcing stream end.", tag = TAG)
            synchronized(this@NCWOrderedSpeechStreamer) {
                if (!streamEndTriggered) {
                    streamEndTriggered = true
                    speechManager.onStreamEnd()
                    lastChunkSequence = null
                } else {
                    NCWLogEngine.logDebugContext("Stream end already triggered by another thread, skipping forced end.", tag = TAG)
                }
            }
        }
    }

    /**
     * Resets the streamer by clearing all buffered chunks and resetting the sequence
     * counter. This does not cancel the underlying audio player.
     */
    fun reset() {
        NCWLogEngine.logDebugContext("Streamer reset.", tag = TAG)
        // reset does not cancel the scope, but a loop that is still waiting or playing is cancelled,
        // so it cannot take the next message's chunks next to the loop that message starts.
        playbackJob?.cancel()
        audioChunks.clear()
        nextSequence = 0
        isPlaying = false
        lastChunkSequence = null
        lastChunkAddedTime = 0L
        streamEndTriggered = false
        // A pending monitor is cancelled, so it will not call onStreamEnd for the discarded
        // message.
        monitoringJob?.cancel()
        monitoringJob = null
    }

    /**
     * Cancels the coroutine scope, stops playback and resets the streamer state.
     */
    fun stop() {
        NCWLogEngine.logDebugContext("Streamer stopped.", tag = TAG)
        // Cancelling first makes the loop's isActive check fail and cancels its pending delay or
        // await.
        scope.cancel()
        player.stop()
        audioChunks.clear()
        nextSequence = 0
        isPlaying = false
        lastChunkSequence = null
        lastChunkAddedTime = 0L
        streamEndTriggered = false
        monitoringJob?.cancel()
        monitoringJob = null
    }

    /**
     * True while a loop runs, including while it waits for a missing chunk, not only during
     * audible playback.
     */
    fun isCurrentlyPlaying(): Boolean = isPlaying

    /**
     * Cancels the coroutine scope and releases the underlying player.
     */
    fun release() {
        NCWLogEngine.logDebugContext("Streamer released.", tag = TAG)
        // ensureActiveScope creates a new scope on the next addChunk. The player is left as
        // release leaves it.
        scope.cancel()
        player.release()
    }
}
