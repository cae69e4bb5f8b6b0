/*
 * Adds a request id to the comma-separated acked history in mutable preferences, keeping the list
 * bounded.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.MutablePreferences

internal fun addAckedRequestId(preferences: MutablePreferences, requestId: String) {
    // Blank pieces are dropped, so "a,,b" yields only a and b.
    val existingIds = preferences[NCWAppDataStore.ACKED_HISTORY_REQUEST_IDS_KEY]
        ?.split(",")
        ?.filter { it.isNotBlank() }
        .orEmpty()

    // Keep only the 300 most recently acked ids
    val updatedIds = (existingIds + requestId)
        .distinct()
        .takeLast(NCWAppDataStore.MAX_TRACKED_ACKED_REQUEST_IDS)
        .joinToString(",")

    preferences[NCWAppDataStore.ACKED_HISTORY_REQUEST_IDS_KEY] = updatedIds
}
