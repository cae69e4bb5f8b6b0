/*
 * Converts each preferences snapshot into the stored return-later timeout as a Long.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReturnLaterTimeoutCollector(private val collector: FlowCollector<Long?>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent or its stored text is not a valid Long, such as "abc".
        collector.emit(value[NCWAppDataStore.RETURN_LATER_TIMEOUT_KEY]?.toLongOrNull())
    }
}
