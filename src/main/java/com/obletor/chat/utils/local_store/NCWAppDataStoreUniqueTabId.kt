/*
 * Returns the stored tab id. On first use it creates one as "android|" plus a random UUID, saves
 * it to the preferences DataStore, and later reads get that same value.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.edit
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun NCWAppDataStore.getOrCreateUniqueTabId(): String? {
    // first() reads one snapshot, then stops collecting.
    var uniqueTabId = NCWAppDataStore.getDataStore(context)
        .data
        .map { preferences ->
            preferences[NCWAppDataStore.UNIQUE_TAB_ID_KEY]
        }
        .first()
    if (uniqueTabId == null) {
        val newId = "android|${UUID.randomUUID()}"
        NCWAppDataStore.getDataStore(context).edit {
            // An id another first call stored since the read is kept, so both calls return it.
            uniqueTabId = it[NCWAppDataStore.UNIQUE_TAB_ID_KEY] ?: newId.also { id -> it[NCWAppDataStore.UNIQUE_TAB_ID_KEY] = id }
        }
    }
    return uniqueTabId
}
