/*
 * Carries one custom attribute as four optional strings, all defaulting to null.
 */
package com.obletor.chat.model.messages

import com.google.gson.annotations.SerializedName

data class NCWIOTCustomAttribute(
    val type: String? = null,
    @SerializedName("name") val key: String? = null,
    val value: String? = null,
    @SerializedName("scope") val state: String? = null
)
