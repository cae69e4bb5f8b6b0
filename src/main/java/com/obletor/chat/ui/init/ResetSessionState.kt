/*
 * Clears the stored dismiss mode by saving null, and returns the Preferences that saveDismissMode
 * yields.
 */
package com.obletor.chat.ui.init

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import com.obletor.chat.utils.local_store.NCWAppDataStore

internal suspend fun resetSessionState(context: Context): Preferences {
    val appDataStore = NCWAppDataStore(context.applicationContext)
    return appDataStore.saveDismissMode(null)
}
