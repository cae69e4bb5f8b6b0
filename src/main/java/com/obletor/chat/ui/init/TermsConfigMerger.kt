/*
 * Wraps the terms theme merge in a singleton function value, so it can be passed wherever a
 * two-argument merger function is expected.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.model.theme.light_theme.NCWTermsThemeConfig
import com.obletor.chat.model.theme.light_theme.NCWTermsThemeConfigOverride

internal object TermsConfigMerger : (NCWTermsThemeConfig, NCWTermsThemeConfigOverride) -> NCWTermsThemeConfig {
    override fun invoke(
        server: NCWTermsThemeConfig,
        host: NCWTermsThemeConfigOverride
    ): NCWTermsThemeConfig {
        // The server config is the receiver and the host override is the argument of mergeWith.
        return server.mergeWith(host)
    }
}
