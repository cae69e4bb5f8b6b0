/*
 * The host's entry object. For now it holds only what the HTTP layer reads (NCWRetrofitClient,
 * NCWApiHeaderConfig): the bot reference, the backend's base URL, the dynamic-environment flag and
 * the headers sent with every request. The rest of the SDK's entry points, and the initialisation
 * that fills these from the host's settings, are still to be added to this object.
 */
package com.obletor.chat.ui.init

object NCWChatSdk {

    var botRefId: String? = null

    /** Retrofit needs the trailing '/'. */
    var baseUrl: String = ""

    var isDynamicEnv: Boolean = false

    /** The SDK headers (NCWApiHeaderConfig.toMap() and the host's extras) once initialised; none before. */
    var finalHeaderMap: Map<String, String> = emptyMap()
}
