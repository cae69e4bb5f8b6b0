/*
 * Reads the idle timeout, which is stored as text, from each preferences snapshot and passes it
 * downstream as a number of milliseconds.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NCWAppDataStoreIdleTimeoutCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[NCWAppDataStore.IDLE_TIMEOUT_MILLIS_KEY]
        // A stored "90000" becomes 90000L, while a missing or non-numeric value becomes null
        // instead of throwing.
        downstream.emit(raw?.toLongOrNull())
    }
}
