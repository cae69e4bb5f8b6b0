/*
 * Exposes the external ID of each preferences snapshot as a flow by collecting the upstream
 * through a fresh collector each time.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NCWAppDataStoreExternalIdFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(NCWAppDataStoreExternalIdCollector(collector))
    }
}
