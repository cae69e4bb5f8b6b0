/*
 * Exposes a stream of preferences snapshots as a stream of nullable Long timeouts, converting
 * through ReturnLaterTimeoutCollector.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReturnLaterTimeoutFlow(private val flow: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // A fresh wrapper is made on every collect, so each subscriber gets its own conversion.
        flow.collect(ReturnLaterTimeoutCollector(collector))
    }
}
