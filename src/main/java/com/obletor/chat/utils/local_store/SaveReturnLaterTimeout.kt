/*
 * Persists the return-later timeout in milliseconds as decimal text in the preferences DataStore,
 * deleting it for null.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.edit

/**
 * We are storing ReturnLaterTimeout in milliseconds as string.
 * `null` value will remove timeout from persistence
 * */
private suspend fun NCWAppDataStore.saveReturnLaterTimeout(milliSec: Long?) =
    NCWAppDataStore.getDataStore(context).edit { preference ->
        milliSec?.let {
            // DataStore applies the whole edit atomically, so readers see either the previous
            // value or this one.
            preference[NCWAppDataStore.RETURN_LATER_TIMEOUT_KEY] = it.toString()
        } ?: run {
            preference.remove(NCWAppDataStore.RETURN_LATER_TIMEOUT_KEY)
        }
    }
