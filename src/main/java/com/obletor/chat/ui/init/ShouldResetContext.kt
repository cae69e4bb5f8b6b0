/*
 * Reports whether the config context has changed since the last check by comparing its stableHash
 * with the hash kept in NCWAppDataStore. Whenever the two differ, the new hash is stored. The work
 * runs on Dispatchers.IO.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.utils.NCWObletorConfigContext
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.NCWLogScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shouldResetContext(newContext: NCWObletorConfigContext, appDataStore: NCWAppDataStore): Boolean =
    withContext(Dispatchers.IO) {
        val currentHash = newContext.stableHash
        val lastHash = appDataStore.getLastContextHash()

        if (lastHash != currentHash) {
            NCWLogEngine.logInfo(
                "Context changed. lastHash=$lastHash currentHash=$currentHash",
                scope = NCWLogScope.PUBLIC_VISIBLE
            )
            appDataStore.saveLastContextHash(currentHash)
            // The very first stored hash is not treated as a change.
            return@withContext lastHash != null
        }
        false
    }
