/*
 * Turns streamed chat text into ordered speech audio. Partial text goes into a text buffer, which
 * calls back onTextProduced with chunks. Each chunk is numbered in arrival order, normalized, sent
 * as a speech request on an IO coroutine, and the returned bytes are handed to the streamer with
 * that number on the main thread. A message that starts while an earlier one is still fetched or
 * read waits until that one's stream has ended. The sequence counter and last-chunk flag are shared
 * between callers and the buffer callbacks, and onTextBufferReset and stop reset them; stop also
 * cancels the fetches still running. release cancels the coroutine scope, so no new fetches run
 * after it.
 */
package com.obletor.chat.VoiceEngine

import android.content.Context
import com.obletor.chat.VoiceEngine.models.NCWSpeechRequest
import com.obletor.chat.data.network.NCWApiInterface
import com.obletor.chat.data.network.NCWRetrofitClient
import com.obletor.chat.model.theme.light_theme.NCWElevenLabsConnectionConfigs
import com.obletor.chat.model.theme.light_theme.NCWVoiceConfig
import com.obletor.chat.utils.logger.NCWLogEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NCWSpeechManager(
    val context: Context,
    internal val voiceConfig: NCWVoiceConfig? = null
): NCWSpeechTextBufferDelegate,
    NCWSpeechManagerInterface {

    internal val TAG = "NCWSpeechManager"
    /**
     * The manager is the buffer's delegate, so text the buffer emits comes back through
     * onTextProduced and onTextBufferReset.
     */
    internal val textBuffer = NCWSpeechTextBuffer(this, null)
    internal val apiService = NCWRetrofitClient.getInstance().create(NCWApiInterface::class.java)
    internal val speechScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal val streamer = NCWOrderedSpeechStreamer(context, this)
    /**
     * Numbers chunks from 0 for each message, and the value 0 is what triggers onStartStream.
     */
    internal var nextSequenceIndex = 0
    /**
     * Holds the last value set by onNewPartialText and is read when a chunk is produced.
     */
    internal var isLastChunkOfMessage = false
    /**
     * Speech fetches started and not yet done. This and the two below are used on the main thread.
     */
    private var fetching = 0
    /**
     * The streamer holds chunks of a message whose stream has not ended.
     */
    private var isSpeaking = false
    /**
     * Text of the messages that arrived while an earlier one was still fetched or read, in order.
     */
    private val waitingText = mutableListOf<Pair<String, Boolean>>()
    var botRefId: String = ""
    var conversationId : String = ""
    var onEndStream: (() -> Unit)? = null
    var onStartStream: (() -> Unit)? = null
    /**
     * Also invoked by stop, not only when a fetch fails.
     */
    var onErrorStream: (() -> Unit)? = null


    fun onNewPartialText(text: String, isLastChunkOfMessage: Boolean = false) {
        NCWLogEngine.logDebugContext("Received partial text: \"$text\" | Status: $isLastChunkOfMessage", tag = TAG)
        // A new message would reuse the sequence numbers of the one still read, so it waits.
        if (waitingText.isNotEmpty() || (nextSequenceIndex == 0 && !textBuffer.isNotEmpty() && (fetching > 0 || isSpeaking))) {
            waitingText += text to isLastChunkOfMessage
            return
        }
        // Overwritten on every call, so only the flag of the most recent partial text counts.
        this.isLastChunkOfMessage = isLastChunkOfMessage
        textBuffer.append(text)
        // At the message's end its last sentence is spoken too, short or without end punctuation.
        if (isLastChunkOfMessage) textBuffer.flushFinalChunk()
    }

    override fun onStreamEnd() {
        NCWLogEngine.logDebugContext("Stream end triggered. Flushing final chunk.", tag = TAG)
        textBuffer.flushFinalChunk()
        // The message has been spoken, so the streamer expects the next one's sequence 0.
        streamer.reset()
        isSpeaking = false
        // The messages that waited are read next; onEndStream fires once nothing is fetched or read.
        if (fetching == 0) readWaitingText()
        if (fetching == 0) onEndStream?.invoke()
    }

    /**
     * Reads the messages that waited for the earlier one, in the order they came.
     */
    private fun readWaitingText() =
        waitingText.toList().also { waitingText.clear() }.forEach { (text, isLast) -> onNewPartialText(text, isLast) }

    override fun onTextProduced(buffer: NCWSpeechTextBuffer, text: String, isFinal: Boolean) {
        // The index is taken synchronously, so numbering follows production order even though
        // fetches can complete in any order.
        val sequenceId = nextSequenceIndex++
        // Only the final sentence of the message's flush ends the message.
        val lastChunkSnapshot = isLastChunkOfMessage && isFinal
        NCWLogEngine.logDebugContext("Text produced: \"$text\" | Final: $isFinal | Seq: $sequenceId | LastChunk: $lastChunkSnapshot", tag = TAG)

        fetching++
        // The fetch runs on the IO dispatcher and its result is handed on on the main thread, where
        // addChunk starts the streamer's loop at once, so chunks arriving together start one loop.
        speechScope.launch(Dispatchers.Main) {
            val audioBytes = withContext(Dispatchers.IO) { fetchAudioBytes(applyNormalization(text)) }
            fetching--
            if (audioBytes != null) {
                NCWLogEngine.logDebugContext("Adding audio chunk (${audioBytes.size} bytes) to streamer | Seq: $sequenceId", tag = TAG)
                // Only a successful fetch of chunk 0 fires the start callback, and later chunks
                // never do.
                if (sequenceId == 0) {
                    onStartStream?.invoke()
                }
                isSpeaking = true
                streamer.addChunk(sequenceId, audioBytes, isFinal, lastChunkSnapshot)
            } else {
                NCWLogEngine.logError("Audio fetch failed for sequence: $sequenceId", tag = TAG)
                onErrorStream?.invoke()
                // No stream will end for a message none of whose speech came, so the waiting ones go on.
                if (fetching == 0 && !isSpeaking) readWaitingText()
            }
        }
    }

    override fun onInitialTextReceived(buffer: NCWSpeechTextBuffer, text: String) {
        NCWLogEngine.logDebugContext("Initial text received: \"$text\"", tag = TAG)
    }

    override fun onTextBufferReset(buffer: NCWSpeechTextBuffer) {
        // The message may still be playing, so the streamer is reset only when it has been spoken.
        NCWLogEngine.logDebugContext("Text buffer reset. Resetting sequence index.",tag = TAG)
        // Restarting at 0 lets the next message fire onStartStream again.
        nextSequenceIndex = 0
        isLastChunkOfMessage = false
    }
    
    fun setTranslateLanguage(language: String?) {
        currentTranslateLanguage = language
        NCWLogEngine.logDebugContext("Translate language set to: $language", tag = TAG)
    }

    fun getCurrentTranslateLanguage(): String? {
        return currentTranslateLanguage
    }

    /**
     * Replaces each phrase in turn, applying it to the output of the earlier replacements, longest
     * phrase first. For example, with "Dr."→"Doctor" and "Dr"→"Drive", "Dr. Li" becomes "Doctor
     * Li" because "Dr." is handled first.
     */
    private fun applyNormalization(text: String): String {
       var normalizedText = text
       normalizedPhrases.forEach { (phrase, replacement) ->
           normalizedText = normalizedText.replace(phrase, replacement)
       }
       return normalizedText
    }

    // Language used to pick the voice
    internal var currentTranslateLanguage: String? = null
    
    /**
     * Looks the language up in the per-language voice map. For example, "fr" yields the voice_id
     * of the "fr" entry, while a missing entry or map gives null and the caller falls back.
     */
    internal fun getVoiceIdForLanguage(languageCode: String?): String? {
        if (languageCode.isNullOrBlank()) {
            NCWLogEngine.logDebugContext("Language code is null or blank", tag = TAG)
            return null
        }
        
        val voiceId = voiceConfig?.languageVoiceMap?.get(languageCode)?.voice_id
        NCWLogEngine.logDebugContext("Getting voice_id for language '$languageCode': $voiceId", tag = TAG)
        return voiceId
    }

    // Longest phrases first so they are replaced before their substrings
    private val normalizedPhrases: List<Pair<String, String>> by lazy {
        // Computed once on first use, and a null config or phrase map yields no replacements.
        voiceConfig?.normalizationPhrases?.toList()?.sortedByDescending { it.first.length } ?: emptyList()
    }

    /**
     * Returns null for blank text, a failed response, a missing payload or any exception, and the
     * caller treats null as a failed chunk.
     */
    internal suspend fun fetchAudioBytes(text: String): ByteArray? {
        if (text.isBlank()) {
            NCWLogEngine.logError("Empty text received for audio generation", tag = TAG)
            return null
        }

        NCWLogEngine.logDebugContext("Fetching audio for: \"$text\"", tag = TAG)

        val connectionConfig: NCWElevenLabsConnectionConfigs? = voiceConfig?.elevenLabsConnectionConfigs

        // Get voice_id for current translation language, fallback to connectionConfig voice_id, then default
        val voiceId = getVoiceIdForLanguage(currentTranslateLanguage) 
                     ?: connectionConfig?.voice_id 
                     ?: "21m00Tcm4TlvDq8ikWAM"
        
        NCWLogEngine.logDebugContext("Using voice_id: $voiceId for language: $currentTranslateLanguage", tag = TAG)
        
        // With connection settings, every tuning value is copied into the request; without them,
        // only the text and voice are sent.
        val request = connectionConfig?.let {
            NCWSpeechRequest(
                text = text,
                voice_id = voiceId,
                model_id = it.model_id,
                stability = it.stability,
                speed = it.speed,
                similarity_boost = it.similarity_boost,
                style = it.style,
                apply_text_normalization = it.apply_text_normalization
            )
        } ?: run {
            NCWSpeechRequest(
                text = text,
                voice_id = voiceId
            )
        }

        NCWLogEngine.logDebugContext("fetchAudioBytes: ${botRefId} | ${conversationId}", tag = TAG)

        try {
            val response = apiService.getStreamingSpeech(
                applyNormalization = true,
                botRefId = botRefId,
                conversationId = conversationId,
                ncwSpeechRequest = request)

            if (response.isSuccessful) {
                val speechData = response.body()?.payload?.content?.data
                if (speechData != null) {
                    // Each element of the returned data is converted with toByte into one byte of
                    // the audio.
                    val audioBytes = speechData.map { it.toByte() }.toByteArray()
                    NCWLogEngine.logDebugContext("Audio bytes received: ${audioBytes.size} bytes", tag = TAG)
                    return audioBytes
                }
            } else {
                NCWLogEngine.logError("API Error: ${response.code()} - $response", tag = TAG)
            }
            return null
        } catch (e: Exception) {
            NCWLogEngine.logError("Error fetching audio: ${e.message}",e, tag = TAG)
            return null
        }
    }

    fun release() {
        // A cancelled scope starts no further coroutines, so chunks produced after release are
        // never fetched.
        speechScope.cancel()
        streamer.release()
    }

    fun stop() {
        NCWLogEngine.logDebugContext("Stopping TTS stream", tag = TAG)
        textBuffer.clear()
        waitingText.clear()
        isSpeaking = false
        // Fetches still running would hand their chunks on under the next message's numbers.
        speechScope.coroutineContext.cancelChildren()
        fetching = 0
        streamer.stop()
        nextSequenceIndex = 0
        isLastChunkOfMessage = false
        // Listeners receive the error callback on every stop.
        onErrorStream?.invoke()
    }

    fun isCurrentlyPlaying(): Boolean {
        return streamer.isCurrentlyPlaying()
    }
}
