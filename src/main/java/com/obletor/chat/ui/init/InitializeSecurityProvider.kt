/*
 * Runs as one suspend step of chat initialization.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.utils.security.NCWSecurityProvider

/**
 * Touches the provider's masking policy and public key up front; any failure is ignored.
 */
internal suspend fun initializeSecurityProvider(provider: NCWSecurityProvider) {
    // If maskingPolicy throws, runCatching also skips the publicKey call, and both results are
    // discarded.
    runCatching {
        provider.maskingPolicy()
        provider.publicKey()
    }
}
