/*
 * Plays an in-memory audio clip through a new ExoPlayer on the main thread and reports completion
 * at most once per clip. playAudio posts its work to the main looper, where it builds the player
 * and attaches a listener; that listener clears isPlaying and fires the stored callback when
 * playback ends or fails. stop and release tear the player down and drop any pending callback
 * without invoking it, and they run on the caller's thread rather than being posted.
 */
package com.obletor.chat.VoiceEngine

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.obletor.chat.utils.logger.NCWLogEngine

class NCWAudioPlayer(private val context: Context) {

    private val TAG = "NCWAudioPlayer"

    private val mainHandler = Handler(Looper.getMainLooper())
    private var exoPlayer: ExoPlayer? = null
    private var isPlaying = false
    private var currentCompletionCallback: (() -> Unit)? = null

    /**
     * Clearing the callback in finally means a throwing callback still cannot fire twice if a
     * later end or error event arrives.
     */
    private fun safelyComplete() {
        try {
            currentCompletionCallback?.invoke()
        } catch (e: Exception) {
            NCWLogEngine.logError(arrayOf("Error in onComplete callback", e),tag = TAG)
        } finally {
            currentCompletionCallback = null
        }
    }

    @UnstableApi
    fun playAudio(audioBytes: ByteArray, onComplete: () -> Unit) {
        // Every request runs on the main thread, which is also where the player delivers listener
        // events, so the isPlaying check cannot interleave with the listener's updates.
        mainHandler.post {
            // Ignore new requests while something is already playing
            if (isPlaying) {
                return@post
            }

            NCWLogEngine.logDebugContext(arrayOf("Starting playback: ${audioBytes.size} bytes"),tag = TAG)
            // After a clip ends or fails, the old player is still held, because only stop releases
            // it; this call frees that player before a new one is built.
            stop()

            isPlaying = true
            // The callback is stored before the build, so the catch block below can still deliver
            // it if construction throws.
            currentCompletionCallback = onComplete

            try {
                val dataSourceFactory = DataSource.Factory {
                    ByteArrayDataSource(audioBytes)
                }

                val progressiveMediaSource = ProgressiveMediaSource
                    .Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri("media://byte-array"))

                // A fresh player is built for every clip; passing true lets it request and give up
                // audio focus itself.
                val player = ExoPlayer.Builder(context).build().apply {
                    setAudioAttributes(
                        androidx.media3.common.AudioAttributes.Builder()
                            .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(), /* handleAudioFocus = */ 
                        true
                    )

                    setMediaSource(progressiveMediaSource)
                    prepare()
                    playWhenReady = true

                    // Adding the listener after prepare loses no events, since those are delivered
                    // later through the main looper.
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            when (state) {
                                Player.STATE_IDLE -> NCWLogEngine.logDebugContext(arrayOf("Idle"),tag = TAG)
                                Player.STATE_BUFFERING -> NCWLogEngine.logDebugContext(arrayOf("Buffering"),tag = TAG)
                                Player.STATE_READY -> NCWLogEngine.logDebugContext(arrayOf("Player ready"),tag = TAG)
                                Player.STATE_ENDED -> {
                                    NCWLogEngine.logDebugContext(arrayOf("Playback ended"),tag = TAG)
                                    this@NCWAudioPlayer.isPlaying = false
                                    safelyComplete()
                                }
                            }
                        }

                        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                            NCWLogEngine.logError(arrayOf("Playback error: ${error.message}", error),tag = TAG)
                            this@NCWAudioPlayer.isPlaying = false
                            safelyComplete()
                        }
                    })
                }

                exoPlayer = player
            } catch (e: Exception) {
                NCWLogEngine.logError(arrayOf("Exception during playback", e),tag = TAG)
                isPlaying = false
                safelyComplete()
            }
        }
    }

    /**
     * Any pending onComplete is discarded here, so a caller that stops playback never hears back.
     */
    fun stop() {
        exoPlayer?.let {
            NCWLogEngine.logDebugContext(arrayOf("Stopping player"),tag = TAG)
            it.stop()
            it.release()
        }
        exoPlayer = null
        isPlaying = false
        currentCompletionCallback = null
    }

    fun release() {
        NCWLogEngine.logDebugContext(arrayOf("Releasing resources"),tag = TAG)
        stop()
    }

    /**
     * This stays false for a playAudio call that is still queued on the handler.
     */
    val isActive: Boolean
        get() = isPlaying
}
