/*
 * Checks on the IO dispatcher whether the stored dismiss mode is exactly "HIDE".
 */
package com.obletor.chat.ui.init

import android.content.Context
import com.obletor.chat.utils.local_store.NCWAppDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun wasHiddenWithHideMode(context: Context): Boolean {
    return withContext(Dispatchers.IO) {
        val store = NCWAppDataStore(context.applicationContext)
        // Any other value yields false, including null, an empty string or a different letter
        // case.
        store.getDismissMode() == "HIDE"
    }
}
