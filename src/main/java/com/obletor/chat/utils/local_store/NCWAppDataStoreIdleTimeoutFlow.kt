/*
 * Exposes the parsed idle timeout of each preferences snapshot as a flow by collecting the
 * upstream through a fresh collector each time.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NCWAppDataStoreIdleTimeoutFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(NCWAppDataStoreIdleTimeoutCollector(collector))
    }
}
