/*
 * Wraps the user config merge in a stateless singleton function value that merges host overrides
 * into the server config.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.model.theme.light_theme.NCWUserConfig
import com.obletor.chat.model.theme.light_theme.NCWUserConfigOverride

internal object UserConfigMerger : (NCWUserConfig, NCWUserConfigOverride) -> NCWUserConfig {
    override fun invoke(server: NCWUserConfig, host: NCWUserConfigOverride): NCWUserConfig {
        // Argument order matters here: the server config is the receiver and the host override is
        // passed in.
        return server.mergeWith(host)
    }
}
