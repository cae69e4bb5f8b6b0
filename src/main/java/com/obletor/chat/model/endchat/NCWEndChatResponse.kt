/*
 * Gson-mapped reply whose fields all default to null, so any key absent from the JSON stays null.
 */
package com.obletor.chat.model.endchat

import com.google.gson.annotations.SerializedName

data class NCWEndChatResponse(
    @SerializedName("statusMessage")
    var statusMessage: String? = null,
    @SerializedName("statusCode")
    var statusCode: String? = null,
    @SerializedName("status")
    var status: Int? = null
)
