/*
 * Caches a speech-to-text token and its expiry in a process-wide singleton, and asks the API for a
 * fresh one when the cache is empty, close to expiry or a refresh is forced. The callback form of
 * fetchToken is the core path: on the IO dispatcher it serves the cache, or it registers the
 * callback and, unless a request is already running, launches a job that updates the cache and
 * calls back every registered callback on the main dispatcher. fetchTokenAsync turns that callback
 * into a suspend call. The one-argument fetchToken reduces the response to a token and region pair.
 */
package com.obletor.chat.utils.voiceSttManager

import com.obletor.chat.data.network.NCWApiInterface
import com.obletor.chat.data.network.NCWRetrofitClient
import com.obletor.chat.ui.init.NCWChatSdk
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NCWSpeechTokenHelper : NCWSpeechTokenProvider, NCWVoiceSttTokenFetcher {

    @Volatile
    private var currentToken: NCWSpeechTokenResponse? = null

    @Volatile
    private var expirationDate: Date? = null

    @Volatile
    private var isFetching: Boolean = false

    /**
     * Callbacks waiting on the running request; each uncached call adds its own callback, and the
     * finishing job snapshots and empties it.
     */
    private val pendingCompletions = CopyOnWriteArrayList<(NCWSpeechTokenResponse?) -> Unit>()
    /**
     * The running request; set back to null when the request ends.
     */
    private var currentJob: Job? = null

    // Configurable dispatchers (default IO/Main)
    internal var ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    internal var mainDispatcher: CoroutineDispatcher = Dispatchers.Main

    internal var apiInterface: NCWApiInterface =
        NCWRetrofitClient.getInstance().create(NCWApiInterface::class.java)

    // Check if token is valid (with buffer for expiration)
    fun isTokenValid(expiryBuffer: Long = 45): Boolean {
        // With no recorded expiry, nothing is cached, so the token counts as invalid.
        val expiryDate = expirationDate ?: return false
        val bufferMillis = expiryBuffer * 1000
        // With the default of 45, the token is valid only while now plus 45000 ms is still before
        // the expiry.
        return Date().time + bufferMillis < expiryDate.time
    }

    // Fetch token with caching, auto-refresh, and deduplication
    override fun fetchToken(
        forceRefresh: Boolean,
        expiryBuffer: Long,
        conversationId: String,
        completion: (NCWSpeechTokenResponse?) -> Unit
    ) {
        // Returns at once, so the caller gets its result only through completion.
        CoroutineScope(ioDispatcher).launch {
            val now = System.currentTimeMillis()
            val expiryDate = expirationDate

            // Return cached token if valid and not forcing refresh
            if (!forceRefresh && currentToken != null && expiryDate != null) {
                val bufferMillis = expiryBuffer * 1000
                // The same buffer rule as isTokenValid, but this path also requires a cached
                // token.
                if (now + bufferMillis < expiryDate.time) {
                    withContext(mainDispatcher) { completion(currentToken) }
                    return@launch
                }
            }

            // Deduplicate: a call made while a request runs waits for that request's result
            synchronized(pendingCompletions) {
                pendingCompletions.add(completion)
                if (isFetching) return@launch
                isFetching = true
            }
            // A child of the outer launch, so it inherits the IO dispatcher.
            currentJob = launch {
                val newToken = requestNewTokenFromServer(conversationId)

                // Cache if valid
                if (newToken != null) {
                    currentToken = newToken
                    // With no expiresIn, 9 * 60 = 540 seconds is used, so the expiry is set 540000
                    // ms from now.
                    val expirySeconds = newToken.payload?.expiresIn ?: 9 * 60
                    val expiryMillis = System.currentTimeMillis() + expirySeconds * 1000
                    expirationDate = Date(expiryMillis)
                }
                // The copy lets callbacks run after the shared list is cleared.
                val completionSnapshot = synchronized(pendingCompletions) {
                    isFetching = false
                    ArrayList(pendingCompletions).also { pendingCompletions.clear() } // Snapshot to avoid modification during iteration
                }

                // Cleanup and notify on main thread
                currentJob = null
                // A null result leaves the cache unchanged but is still passed to every callback.
                withContext(mainDispatcher) {
                    completionSnapshot.forEach { comp -> comp(newToken) }
                }
            }
        }
    }

    override suspend fun fetchTokenAsync(
        forceRefresh: Boolean,
        expiryBuffer: Long,
        conversationId: String
    ): NCWSpeechTokenResponse? {
        // Resumes with whatever the callback receives, null included.
        return suspendCoroutine { cont ->
            fetchToken(forceRefresh, expiryBuffer, conversationId) { token ->
                cont.resume(token)
            }
        }
    }

    // Requests a new token from the server; null on failure
    suspend fun requestNewTokenFromServer(conversationId: String): NCWSpeechTokenResponse? {
        // Any thrown exception or unsuccessful response becomes null, so callers see failure only
        // as a missing token.
        try {
            val apiResponse = apiInterface.getSpeechTokenAsync(NCWChatSdk.botRefId.toString(),conversationId)
            if (apiResponse.isSuccessful && apiResponse.body() != null) {
                return apiResponse.body()
            } else {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    // Clear cached token
    fun clearToken() {
        // Both fields are cleared because the cache check requires a token and a future expiry.
        currentToken = null
        expirationDate = null
    }

    override suspend fun fetchToken(conversationId: String): NCWVoiceSttToken? {
        val response = fetchTokenAsync(conversationId = conversationId)

        val payload = response?.payload
        // Returns null unless the response carries both a token and a region.
        val token = payload?.token ?: return null
        val region = payload.region ?: return null

        return NCWVoiceSttToken(token, region)
    }
}
