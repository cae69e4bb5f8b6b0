/*
 * Plays short sounds for a chat screen: two bundled clips for user and bot messages, and a remote
 * typing-indicator sound picked at random from a theme config. playTypingIndicatorSound cancels
 * any earlier request, then starts a main-thread coroutine that waits the configured delay and
 * calls playRemoteSound. playRemoteSound fetches the file on the IO dispatcher through
 * getCachedSoundFile and hands it back to the main thread for playLocalSoundFile. Downloads must
 * pass scheme, host, port and resolved-address checks, are capped in size, and are stored under
 * the app cache with an in-memory map in front. stopTypingIndicatorSound cancels pending work, and
 * release frees every player.
 */
package com.obletor.chat.utils

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.obletor.chat.R
import com.obletor.chat.VoiceEngine.ErrorMessageAppender
import com.obletor.chat.model.theme.NCWFillerSoundCategory
import com.obletor.chat.model.theme.NCWFillerSoundConfig
import com.obletor.chat.model.theme.NCWTypingIndicatorSoundConfig
import com.obletor.chat.utils.logger.NCWLogEngine
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NCWSoundManager(private val context: Context) {
    /**
     * Both bundled players are created at construction; MediaPlayer.create can return null, and
     * every use goes through a safe call.
     */
    var mediaPlayerUser: MediaPlayer? = MediaPlayer.create(context, R.raw.request_sound)
    var mediaPlayerBot: MediaPlayer? = MediaPlayer.create(context, R.raw.bot_sound)
    /**
     * Holds only the current typing-indicator player; playLocalSoundFile releases the previous one
     * before replacing it.
     */
    private var mediaPlayerRemote: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pending delayed-playback coroutine, replaced on each request, so a stop or a newer
     * request cancels the older one before it can start playback.
     */
    private var currentPlaybackJob: Job? = null
    /**
     * Keyed by the exact URL string, so two spellings of the same address are cached as separate
     * entries.
     */
    private val soundCache = java.util.concurrent.ConcurrentHashMap<String, File>()

    private companion object {
        private const val DEFAULT_HTTPS_PORT = 443
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 10_000
        // 2 × 1024 × 1024 = 2,097,152 bytes; a download that grows past this is abandoned.
        private const val MAX_DOWNLOAD_BYTES = 2L * 1024L * 1024L
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character name that holds no URL
        // characters; for example, byte 0x0a becomes "0a".
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun isUnsafeForOutboundFetch(address: java.net.InetAddress): Boolean {
        // Any one of these address kinds (loopback, link-local, private site-local, wildcard,
        // multicast) blocks the fetch.
        return address.isLoopbackAddress ||
            address.isLinkLocalAddress ||
            address.isSiteLocalAddress ||
            address.isAnyLocalAddress ||
            address.isMulticastAddress
    }

    private fun isHostAllowed(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        // A fixed locale keeps lowercasing independent of the device language, and stripping a
        // trailing dot lets a fully qualified "name." match "name".
        val normalized = host.lowercase(java.util.Locale.US).trimEnd('.')
        // Hosts made only of digits and dots (raw IPv4 literals) are refused
        val hasLetter = normalized.any { !it.isDigit() && it != '.' }
        if (!hasLetter) return false
        // Accepts the domain itself or any subdomain; the leading dot in the suffix stops a longer
        // name that merely ends in the same letters from matching.
        return normalized == "typing-sounds.example" || normalized.endsWith(".typing-sounds.example")
    }

    fun playUserSound() {
        mediaPlayerUser?.let { 
            // A call while the clip is already playing is ignored; the completion listener rewinds
            // to the start so the next call plays from the beginning.
            if (!it.isPlaying) it.start()
            it.setOnCompletionListener { player -> player.seekTo(0) }
        }
    }

    fun playBotSound() {
        mediaPlayerBot?.let { 
            // Same rule as the user clip: no restart while playing, rewind on completion.
            if (!it.isPlaying) it.start()
            it.setOnCompletionListener { player -> player.seekTo(0) }
        }
    }
    
    /**
     * Returns silently when the config is null, disabled or missing filler settings, or when the
     * chosen category is null or empty; isAgentType picks the handoff category, otherwise the
     * bot-response category.
     */
    fun playTypingIndicatorSound(config: NCWTypingIndicatorSoundConfig?, isAgentType: Boolean) {
        NCWLogEngine.logInfo("playTypingIndicatorSound called - config: $config, isAgentType: $isAgentType", tag = "SoundManager")
        if (config?.enabled != true || config.fillerSoundConfig == null) {
            NCWLogEngine.logInfo("Typing indicator sound disabled or no config available - isEnabled: ${config?.enabled}, fillerSoundConfig: ${config?.fillerSoundConfig}", tag = "SoundManager")
            return
        }

        val soundCategory = when {
            isAgentType -> config.fillerSoundConfig.humanAgentHandoff
            else -> config.fillerSoundConfig.botResponse
        }

        NCWLogEngine.logInfo("Sound category selected: $soundCategory for ${if (isAgentType) "agent" else "bot"}", tag = "SoundManager")

        if (soundCategory == null || soundCategory.sounds.isEmpty()) {
            NCWLogEngine.logInfo("No sounds available for ${if (isAgentType) "agent" else "bot"} typing indicator - sounds: ${soundCategory?.sounds}", tag = "SoundManager")
            return
        }

        // Stop any currently playing sound
        stopTypingIndicatorSound()

        // Pick a random sound from the category
        val soundUrl = soundCategory.sounds.random()
        // Milliseconds to wait; zero or a negative value skips the wait.
        val delayMs = soundCategory.delayBeforePlayback.toLong()

        NCWLogEngine.logInfo("Playing typing indicator sound: $soundUrl with delay: ${delayMs}ms from sounds: ${soundCategory.sounds}", tag = "SoundManager")

        // Start delayed playback
        currentPlaybackJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                if (delayMs > 0) {
                    delay(delayMs)
                }
                // Cancelling during delay raises an exception that lands in the catch block, so
                // playRemoteSound is reached only when the job was not cancelled.
                if (isActive) {
                    playRemoteSound(soundUrl)
                }
            } catch (e: Exception) {
                NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error playing typing indicator sound: ")))
            }
        }
    }

    fun stopTypingIndicatorSound() {
        // The job is cancelled before the player is touched so a delayed start cannot follow this
        // stop.
        currentPlaybackJob?.cancel()
        currentPlaybackJob = null
        
        mediaPlayerRemote?.let { player ->
            try {
                if (player.isPlaying) {
                    player.stop()
                }
                // The player is reset but not released, so the same object is reused until
                // playLocalSoundFile or release replaces it.
                player.reset()
            } catch (e: Exception) {
                NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error stopping remote media player: ")))
            }
        }
    }

    /**
     * Failures are logged and not rethrown; only the playback step runs on the main thread.
     */
    internal suspend fun playRemoteSound(soundUrl: String) {
        withContext(Dispatchers.IO) {
            try {
                // Download the audio file and cache it
                val audioFile = getCachedSoundFile(soundUrl)
                
                withContext(Dispatchers.Main) {
                    // Play the cached audio file
                    if (audioFile.exists()) {
                        playLocalSoundFile(audioFile)
                    } else {
                        NCWLogEngine.logError("Sound file not found: ${audioFile.absolutePath}")
                    }
                }
            } catch (e: Exception) {
                NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error playing sound from URL: ")))
            }
        }
    }

    /**
     * Checks run in order: parse, HTTPS scheme, host allow-list, port, memory cache, DNS check,
     * then download. Every rejection returns the same invalidFile rather than throwing.
     */
    internal suspend fun getCachedSoundFile(soundUrl: String): File = withContext(Dispatchers.IO) {
        val invalidFile = File(context.cacheDir, "invalid_sound.mp3")

        val parsedUrl = try {
            URL(soundUrl)
        } catch (e: Exception) {
            NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Malformed sound URL: ").append(soundUrl).append(" - ")), tag = "SoundManager")
            return@withContext invalidFile
        }

        if (!parsedUrl.protocol.equals("https", ignoreCase = true)) {
            NCWLogEngine.logError("Rejected sound URL with non-HTTPS protocol '${parsedUrl.protocol}': $soundUrl", tag = "SoundManager")
            return@withContext invalidFile
        }

        if (!isHostAllowed(parsedUrl.host)) {
            NCWLogEngine.logError("Rejected sound URL with host outside the allow-list '${parsedUrl.host}': $soundUrl", tag = "SoundManager")
            return@withContext invalidFile
        }

        if (parsedUrl.port != -1 && parsedUrl.port != DEFAULT_HTTPS_PORT) {
            NCWLogEngine.logError("Rejected sound URL with non-default port '${parsedUrl.port}': $soundUrl", tag = "SoundManager")
            return@withContext invalidFile
        }

        // Check if already cached in memory
        soundCache[soundUrl]?.let {
            // An entry whose file was deleted falls through and is downloaded again.
            if (it.exists()) return@withContext it
        }

        // Prepare the on-disk cache directory
        val cacheDir = File(context.cacheDir, "typing_sounds")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // The disk file is not checked before downloading, so with an empty memory map the file is
        // fetched again and overwritten.
        val cachedFile = File(cacheDir, "${sha256Hex(soundUrl)}.mp3")

        // Download if not cached; each download has its own temp file, so two downloads of the
        // same URL never write into one file.
        val tempFile = File(cacheDir, "${cachedFile.name}.${java.util.UUID.randomUUID()}.part")
        // Resolves every address of the host, so one non-public address among several rejects the
        // URL.
        val addresses = try {
            java.net.InetAddress.getAllByName(parsedUrl.host)
        } catch (e: Exception) {
            NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("DNS resolution failed for ").append(soundUrl).append(": ")), tag = "SoundManager")
            return@withContext invalidFile
        }
        // Refuse hosts that resolve to loopback, private or other non-public addresses
        if (addresses.isEmpty() || addresses.any { isUnsafeForOutboundFetch(it) }) {
            NCWLogEngine.logError("Rejected sound URL resolving to non-public address: $soundUrl", tag = "SoundManager")
            return@withContext invalidFile
        }

        var connection: java.net.HttpURLConnection? = null
        try {
            connection = parsedUrl.openConnection() as java.net.HttpURLConnection
            // With redirects off, any 3xx response fails the status-200 check below instead of
            // leading to another host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            val status = connection.responseCode
            if (status != java.net.HttpURLConnection.HTTP_OK) {
                NCWLogEngine.logError("Rejected sound download: status=$status for $soundUrl", tag = "SoundManager")
                return@withContext invalidFile
            }
            connection.inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var totalBytes = 0L
                    // read returns -1 at end of stream; the total is checked before writing, so
                    // with 8192-byte reads the chunk that pushes the total past 2,097,152 bytes is
                    // never written.
                    var bytesRead = input.read(buffer)
                    while (bytesRead >= 0) {
                        totalBytes += bytesRead
                        if (totalBytes > MAX_DOWNLOAD_BYTES) {
                            NCWLogEngine.logError("Rejected sound download: exceeded $MAX_DOWNLOAD_BYTES bytes", tag = "SoundManager")
                            tempFile.delete()
                            return@withContext invalidFile
                        }
                        output.write(buffer, 0, bytesRead)
                        bytesRead = input.read(buffer)
                    }
                }
            }
            // Data is written to a ".part" file and renamed only after a full read, so a partial
            // download never sits under the final name; an older file is deleted first so renameTo
            // can take its place.
            if (cachedFile.exists()) cachedFile.delete()
            if (!tempFile.renameTo(cachedFile)) {
                tempFile.delete()
                return@withContext invalidFile
            }

            // Cache in memory
            soundCache[soundUrl] = cachedFile
            NCWLogEngine.logInfo("Downloaded and cached sound: $soundUrl", tag = "SoundManager")
            cachedFile
        } catch (e: Exception) {
            // Any failure removes the partial temp file, and the finally block always disconnects.
            NCWLogEngine.logError("Error downloading sound file: ${e.message}")
            tempFile.delete()
            invalidFile
        } finally {
            connection?.disconnect()
        }
    }

    internal fun playLocalSoundFile(soundFile: File) {
        try {
            // Only one remote player exists at a time; the old one is released before a new one is
            // built.
            mediaPlayerRemote?.release()
            mediaPlayerRemote = MediaPlayer().apply {
                setDataSource(soundFile.absolutePath)
                // Preparation runs asynchronously and playback starts from the prepared listener.
                prepareAsync()
                setOnPreparedListener { player ->
                    player.start()
                    NCWLogEngine.logInfo("Started playing typing indicator sound", tag = "SoundManager")
                }
                setOnCompletionListener { player ->
                    player.reset()
                    NCWLogEngine.logInfo("Finished playing typing indicator sound", tag = "SoundManager")
                }
                setOnErrorListener { player, what, extra ->
                    NCWLogEngine.logError("MediaPlayer error: what=$what, extra=$extra")
                    player.reset()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
            }
        } catch (e: Exception) {
            NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error setting up MediaPlayer: ")))
        }
    }

    fun release() {
        // Stopping first cancels any pending job; afterwards all player fields are null and the
        // play methods do nothing.
        stopTypingIndicatorSound()
        mediaPlayerUser?.release()
        mediaPlayerBot?.release()
        mediaPlayerRemote?.release()
        mediaPlayerUser = null
        mediaPlayerBot = null
        mediaPlayerRemote = null
        // Only the memory map is cleared here; the downloaded files stay on disk.
        soundCache.clear()
    }

    fun clearSoundCache() {
        // Deletes only files recorded in the memory map; a failure on one file is logged and the
        // loop goes on.
        soundCache.values.forEach { file ->
            try {
                if (file.exists()) file.delete()
            } catch (e: Exception) {
                NCWLogEngine.logError(ErrorMessageAppender.appendErrorMessage(e, StringBuilder("Error deleting cached sound file: ")))
            }
        }
        soundCache.clear()
    }

    /**
     * Kept as an alias that forwards to stopTypingIndicatorSound.
     */
    @Deprecated("Use stopTypingIndicatorSound() instead", ReplaceWith("stopTypingIndicatorSound()"))
    fun stopCurrentPlayback() {
        stopTypingIndicatorSound()
    }

    /**
     * Kept as an alias that forwards to clearSoundCache.
     */
    @Deprecated("Use clearSoundCache() instead", ReplaceWith("clearSoundCache()"))
    fun clearCache() {
        clearSoundCache()
    }
}
