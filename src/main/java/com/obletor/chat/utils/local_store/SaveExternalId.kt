/*
 * Persists the external id in the preferences DataStore, or deletes the entry when given null.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.edit

/**
 * We are storing external id as string.
 * `null` value will remove external id from persistence
 * */
private suspend fun NCWAppDataStore.saveExternalId(value: String?) =
    NCWAppDataStore.getDataStore(context).edit { preference ->
        value?.let {
            // The let block ends in an assignment and yields Unit, so the removal branch runs only
            // for null.
            preference[NCWAppDataStore.EXTERNAL_ID_KEY] = it
        }
            ?: run {
                preference.remove(NCWAppDataStore.EXTERNAL_ID_KEY)
            }
    }
