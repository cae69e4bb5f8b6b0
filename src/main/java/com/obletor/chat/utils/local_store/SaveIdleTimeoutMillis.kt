/*
 * Persists the idle timeout in the preferences DataStore as decimal text, or removes it for null.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.edit

/**
 * We are storing IdleTimeouts as string.
 * `null` value will remove timeout from persistence
 * */
private suspend fun NCWAppDataStore.saveIdleTimeoutMillis(millis: Long?) =
    NCWAppDataStore.getDataStore(context).edit { preference ->
        millis?.let {
            // For example, 30000L is written as "30000", so this key holds text, not a number.
            preference[NCWAppDataStore.IDLE_TIMEOUT_MILLIS_KEY] = it.toString()
        } ?: run {
            preference.remove(NCWAppDataStore.IDLE_TIMEOUT_MILLIS_KEY)
        }
    }
