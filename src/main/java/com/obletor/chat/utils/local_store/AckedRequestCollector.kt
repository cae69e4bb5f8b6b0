/*
 * Emits, for every preferences snapshot, whether requestId appears in the comma-separated acked id
 * list.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AckedRequestCollector(
    private val collector: FlowCollector<Boolean>,
    private val requestId: String
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key gives false through the == true comparison; matching is per whole id, so
        // "12" does not match "123".
        val acked = value[NCWAppDataStore.ACKED_HISTORY_REQUEST_IDS_KEY]
            ?.split(",")
            ?.contains(requestId) == true
        collector.emit(acked)
    }
}
