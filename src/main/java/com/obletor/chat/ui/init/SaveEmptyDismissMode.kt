/*
 * Clears the stored dismiss mode by saving null and returns the Preferences written by the store.
 */
package com.obletor.chat.ui.init

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import com.obletor.chat.utils.local_store.NCWAppDataStore

internal suspend fun saveEmptyDismissMode(context: Context): Preferences {
    // The application context keeps the store from holding on to a shorter-lived context.
    val store = NCWAppDataStore(context.applicationContext)
    return store.saveDismissMode(null)
}
