/*
 * Maps preferences snapshots to a Boolean that tells whether requestId is in the acked history.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AckedRequestFlow(
    private val flow: Flow<Preferences>,
    private val requestId: String
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect builds a new collector that carries requestId into every check.
        flow.collect(AckedRequestCollector(collector, requestId))
    }
}
