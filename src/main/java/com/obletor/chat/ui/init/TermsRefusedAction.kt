/*
 * Callable object that only records the terms-refused event and starts no launch.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.utils.analyticsManager.NCWEventTracker

internal object TermsRefusedAction : () -> Unit {
    override fun invoke() {
        NCWEventTracker.trackEvent("TERMS_AND_CONDITION_REFUSED")
    }
}
