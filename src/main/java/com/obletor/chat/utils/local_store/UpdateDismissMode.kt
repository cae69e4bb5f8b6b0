/*
 * Sets the dismiss mode in mutable preferences, or removes its key when the value is null.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateDismissMode(preferences: MutablePreferences, value: String?) {
    if (value == null) {
        preferences.remove(NCWAppDataStore.DISMISS_MODE_KEY)
    } else {
        preferences[NCWAppDataStore.DISMISS_MODE_KEY] = value
    }
}
