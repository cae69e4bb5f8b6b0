/*
 * Saves or clears the dismiss mode in one DataStore edit and returns the preferences after the
 * change.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

internal suspend fun saveDismissModeToStore(store: NCWAppDataStore, value: String?): Preferences {
    return NCWAppDataStore.getDataStore(store.context).edit { preferences ->
        updateDismissMode(preferences, value)
    }
}
