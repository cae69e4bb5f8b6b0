/*
 * Persists chat session values in one Preferences DataStore that every instance shares through the
 * Context extension. These values are the conversation and external ids, the per-install user and
 * tab ids, the acknowledged history request ids, a context hash, a dismiss mode and two timeouts.
 * Every value is stored as a string, and longs go through toString and come back through
 * toLongOrNull. Most writers block the calling thread with runBlocking while the edit runs on the
 * IO dispatcher, whereas readers are suspend functions that take the first emission of the data
 * flow.
 */
package com.obletor.chat.utils.local_store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.UUID

class NCWAppDataStore(internal val context: Context) {

    companion object {
        private const val DATASTORE_NAME = "OBLETOR"
        /**
         * The preferencesDataStore delegate yields a single DataStore per file name within the
         * process, so all NCWAppDataStore instances read and write the same file.
         */
        val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = DATASTORE_NAME
        )

        internal val CONVERSATION_ID_KEY = stringPreferencesKey("conversation_id")
        internal val EXTERNAL_ID_KEY = stringPreferencesKey("external_id")
        internal val UNIQUE_USER_ID_KEY = stringPreferencesKey("unique_user_id")
        internal val UNIQUE_TAB_ID_KEY = stringPreferencesKey("unique_tab_id")
        /**
         * Holds the acknowledged ids as one comma-joined string, for example "a,b,c".
         */
        internal val ACKED_HISTORY_REQUEST_IDS_KEY = stringPreferencesKey("acked_history_request_ids")
        /**
         * Cap on the number of ids kept under ACKED_HISTORY_REQUEST_IDS_KEY, with the oldest
         * entries dropped first.
         */
        internal const val MAX_TRACKED_ACKED_REQUEST_IDS = 300
        internal val LAST_CONTEXT_HASH_KEY = stringPreferencesKey("ncw_last_context_hash")
        internal val DISMISS_MODE_KEY = stringPreferencesKey("ncw_dismiss_mode")
        internal val RETURN_LATER_TIMEOUT_KEY = stringPreferencesKey("ncw_return_later_timeout")
        internal val IDLE_TIMEOUT_MILLIS_KEY = stringPreferencesKey("ncw_idle_timeout_millis")

        internal fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
    }

    /**
     * A missing key maps to an empty string rather than null, so getConversationId returns "" when
     * nothing is stored.
     */
    private val conversationIdFlow: Flow<String>
        get() = context.dataStore.data.map { preferences ->
            preferences[CONVERSATION_ID_KEY] ?: ""
        }

    private val externalIdFlow: Flow<String>
        get() = context.dataStore.data.map { preferences ->
            preferences[EXTERNAL_ID_KEY] ?: ""
        }

    /**
     * Null or empty input removes the key, and readers then see "". The caller's thread blocks
     * until the write has finished.
     */
    fun saveConversationId(value: String?) = runBlocking {
        withContext(Dispatchers.IO) {
            context.dataStore.edit { preferences ->
                if (value.isNullOrEmpty()) {
                    preferences.remove(CONVERSATION_ID_KEY)
                } else {
                    preferences[CONVERSATION_ID_KEY] = value
                }
            }
        }
    }

    fun saveExternalId(value: String?) = runBlocking {
        withContext(Dispatchers.IO) {
            context.dataStore.edit { preferences ->
                if (value.isNullOrEmpty()) {
                    preferences.remove(EXTERNAL_ID_KEY)
                } else {
                    preferences[EXTERNAL_ID_KEY] = value
                }
            }
        }
    }

    suspend fun getConversationId(): String {
        return conversationIdFlow.first()
    }

    suspend fun getExternalId(): String {
        return externalIdFlow.first()
    }

    /**
     * The read and any write happen inside one edit transaction, so concurrent callers cannot
     * store two different ids, because a later caller sees the id the earlier one stored. The id
     * is captured from the lambda and returned once edit completes.
     */
    fun getOrCreateUniqueUserId(): String = runBlocking {
        withContext(Dispatchers.IO) {
            var value = ""
            context.dataStore.edit { preferences ->
                val existing = preferences[UNIQUE_USER_ID_KEY]

                value = if (!existing.isNullOrEmpty()) {
                    existing
                } else {
                    val newId: String = generateNCWUniqueId()
                    preferences[UNIQUE_USER_ID_KEY] = newId
                    newId
                }
            }
            value
        }
    }

    /**
     * Uses the same get-or-create transaction as getOrCreateUniqueUserId, but under its own key.
     */
    fun getOrCreateUniqueTabId(): String = runBlocking {
        withContext(Dispatchers.IO) {
            var value = ""
            context.dataStore.edit { preferences ->
                val existing = preferences[UNIQUE_TAB_ID_KEY]

                value = if (!existing.isNullOrEmpty()) {
                    existing
                } else {
                    val newId: String = generateNCWUniqueId()
                    preferences[UNIQUE_TAB_ID_KEY] = newId
                    newId
                }
            }
            value
        }
    }

    /**
     * Null or blank ids are ignored. The edit runs in a new IO scope, so the call returns before
     * the id is stored, and an immediate isRequestAcked may still return false.
     */
    fun markRequestAsAcked(requestId: String?) {
        if (requestId.isNullOrBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            context.dataStore.edit { prefs ->
                val current = prefs[ACKED_HISTORY_REQUEST_IDS_KEY].orEmpty()
                val ids = if (current.isBlank()) {
                    mutableListOf()
                } else {
                    // Trims and drops empty pieces, so a stored "a, ,b" becomes [a, b].
                    current.split(",").map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toMutableList()
                }

                // An id that is already present is not added again and keeps its old position
                // rather than moving to the end.
                if (!ids.contains(requestId)) {
                    ids.add(requestId)
                }

                // Keep bounded history to avoid unbounded datastore growth.
                val bounded = if (ids.size > MAX_TRACKED_ACKED_REQUEST_IDS) {
                    // With 300 ids stored and a new one appended, the size is 301, and
                    // takeLast(300) drops the oldest.
                    ids.takeLast(MAX_TRACKED_ACKED_REQUEST_IDS)
                } else {
                    ids
                }

                prefs[ACKED_HISTORY_REQUEST_IDS_KEY] = bounded.joinToString(",")
            }
        }
    }

    suspend fun isRequestAcked(requestId: String?): Boolean {
        if (requestId.isNullOrBlank()) return false
        // Matching is exact after trimming each piece. With nothing stored, "" splits to [""],
        // which never equals a non-blank id, so the result is false.
        return context.dataStore.data
            .map { prefs ->
                prefs[ACKED_HISTORY_REQUEST_IDS_KEY]
                    .orEmpty()
                    .split(",")
                    .any { it.trim() == requestId }
            }
            .first()
    }

    /**
     * Removes every key, including the unique user and tab ids, so the next getOrCreate calls
     * generate new ones.
     */
    suspend fun clearDataStore() {
        context.dataStore.edit { it.clear() }
    }

    // Persist and load the last context hash
    suspend fun saveLastContextHash(value: String?) {
        withContext(Dispatchers.IO) {
            context.dataStore.edit { prefs ->
                if (value == null) {
                    prefs.remove(LAST_CONTEXT_HASH_KEY)
                } else {
                    prefs[LAST_CONTEXT_HASH_KEY] = value
                }
            }
        }
    }

    /**
     * Returns null when no hash has been saved.
     */
    suspend fun getLastContextHash(): String? {
        return context.dataStore.data.map { prefs -> prefs[LAST_CONTEXT_HASH_KEY] }.first()
    }

    // Dismiss mode helpers
    suspend fun saveDismissMode(value: String?) = runBlocking {
        withContext(Dispatchers.IO) {
            context.dataStore.edit { preferences ->
                if (value.isNullOrEmpty()) {
                    preferences.remove(DISMISS_MODE_KEY)
                } else {
                    preferences[DISMISS_MODE_KEY] = value
                }
            }
        }
    }

    suspend fun getDismissMode(): String? {
        return context.dataStore.data.map { preferences -> preferences[DISMISS_MODE_KEY] }.first()
    }

    // Return later timeout helpers (stored as String)
    fun saveReturnLaterTimeout(milliSec: Long?) = runBlocking {
        withContext(Dispatchers.IO) {
            context.dataStore.edit { preferences ->
                if (milliSec == null) {
                    preferences.remove(RETURN_LATER_TIMEOUT_KEY)
                } else {
                    // Stored as decimal text, for example 30000L becomes "30000".
                    // getReturnLaterTimeout parses it back and returns null if the value is
                    // missing or unparsable.
                    preferences[RETURN_LATER_TIMEOUT_KEY] = milliSec.toString()
                }
            }
        }
    }

    suspend fun getReturnLaterTimeout(): Long? {
        val value = context.dataStore.data.map { preferences -> preferences[RETURN_LATER_TIMEOUT_KEY] }.first()
        return value?.toLongOrNull()
    }

    // Idle timeout helpers (stored as String)
    fun saveIdleTimeoutMillis(millis: Long?) = runBlocking {
        withContext(Dispatchers.IO) {
            context.dataStore.edit { preferences ->
                if (millis == null) {
                    preferences.remove(IDLE_TIMEOUT_MILLIS_KEY)
                } else {
                    // Stored as decimal text in the same way as the return-later timeout, and read
                    // back through toLongOrNull in getIdleTimeoutMillis.
                    preferences[IDLE_TIMEOUT_MILLIS_KEY] = millis.toString()
                }
            }
        }
    }

    suspend fun getIdleTimeoutMillis(): Long? {
        val value = context.dataStore.data.map { preferences -> preferences[IDLE_TIMEOUT_MILLIS_KEY] }.first()
        return value?.toLongOrNull()
    }
}

/** A fresh random id for the per-install user id and the tab id. */
internal fun generateNCWUniqueId(): String = UUID.randomUUID().toString()
