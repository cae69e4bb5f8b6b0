/*
 * Turns each preferences snapshot into its dismiss mode entry and passes it downstream, sending
 * null when the key is absent.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NCWAppDataStoreDismissModeCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[NCWAppDataStore.DISMISS_MODE_KEY])
    }
}
