/*
 * Holds the server's per-area theme for the mobile widget, light at the top level and dark under
 * darkTheme. Each area is kept as raw JSON: NCWThemeUtils.refreshThemeConfiguration builds the
 * typed config from it on every refresh, so fields the server leaves out take the defaults of the
 * mode in force at that moment rather than at parse time.
 */
package com.obletor.chat.model.theme

import com.google.gson.JsonObject

data class NCWMobileConfig(
    val headerConfig: JsonObject? = null,
    val footerConfig: JsonObject? = null,
    val botConfig: JsonObject? = null,
    val userConfig: JsonObject? = null,
    val bubbleConfig: JsonObject? = null,
    val chatWindowConfig: JsonObject? = null,
    val otherConfig: JsonObject? = null,
    val termsConfig: JsonObject? = null,
    val alertConfig: JsonObject? = null,
    val darkTheme: NCWMobileConfig? = null
)
