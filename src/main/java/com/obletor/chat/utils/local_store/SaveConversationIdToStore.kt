/*
 * Persists the conversation id in one DataStore edit and returns the preferences snapshot as it
 * stands afterwards.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

internal suspend fun saveConversationIdToStore(store: NCWAppDataStore, value: String?): Preferences {
    return NCWAppDataStore.getDataStore(store.context).edit { preferences ->
        updateConversationId(preferences, value)
    }
}
