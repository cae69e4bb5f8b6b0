/*
 * The host's entry object. For now it holds only what the HTTP layer reads (NCWRetrofitClient,
 * NCWApiHeaderConfig): the bot reference, the backend's base URL, the dynamic-environment flag and
 * the headers sent with every request. The rest of the SDK's entry points are still to be added
 * to this object.
 */
package com.obletor.chat.ui.init

import com.obletor.chat.model.theme.NCWApiHeaderConfig

object NCWChatSdk {

    var botRefId: String? = null

    /** Retrofit needs the trailing '/'. */
    var baseUrl: String = ""

    var isDynamicEnv: Boolean = false

    val finalHeaderMap: Map<String, String>
        get() = NCWApiHeaderConfig().toMap()
}
