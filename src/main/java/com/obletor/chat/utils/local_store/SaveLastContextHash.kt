/*
 * Sets or clears the last context hash inside a preferences edit the caller already has open,
 * without committing anything itself.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.MutablePreferences

/**
 * We are storing the hash of the last set context in persistence.
 * `null` value will remove the hash from persistence
 * */
private fun saveLastContextHash(preference: MutablePreferences, value: String?) {
    value?.let { preference[NCWAppDataStore.LAST_CONTEXT_HASH_KEY] = it }
        ?: run {
            // Reached only when the value is null, because the let branch yields Unit.
            preference.remove(NCWAppDataStore.LAST_CONTEXT_HASH_KEY)
        }
}
