/*
 * Reads the saved conversation ID off the calling thread by switching to the IO dispatcher.
 */
package com.obletor.chat.ui.init

import android.content.Context
import com.obletor.chat.utils.NCWThemeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchExistingConversationId(context: Context): String? {
    // withContext suspends the caller until the read finishes, then resumes on the original
    // dispatcher.
    return withContext(Dispatchers.IO) {
        NCWThemeUtils.getConversationID(context)
    }
}
