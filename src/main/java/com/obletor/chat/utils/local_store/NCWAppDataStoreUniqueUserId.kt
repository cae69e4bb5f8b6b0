/*
 * Returns the stored user id. On first use it saves a bare random UUID string to the preferences
 * DataStore and returns it; unlike the tab id, the string has no prefix.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.edit
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun NCWAppDataStore.getOrCreateUniqueUserId(): String? {
    // first() reads one snapshot, then stops collecting.
    var uniqueUserId = NCWAppDataStore.getDataStore(context)
        .data
        .map { preferences ->
            preferences[NCWAppDataStore.UNIQUE_USER_ID_KEY]
        }
        .first()
    if (uniqueUserId == null) {
        val newId = UUID.randomUUID().toString()
        NCWAppDataStore.getDataStore(context).edit {
            // An id another first call stored since the read is kept, so both calls return it.
            uniqueUserId = it[NCWAppDataStore.UNIQUE_USER_ID_KEY] ?: newId.also { id -> it[NCWAppDataStore.UNIQUE_USER_ID_KEY] = id }
        }
    }
    return uniqueUserId
}
