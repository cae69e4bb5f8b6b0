/*
 * Clears every entry of the given mutable preferences when the instance is called like a function.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.MutablePreferences

class NCWAppDataStoreClearDataStore {
    suspend operator fun invoke(prefs: MutablePreferences) = prefs.clear()
}
