/*
 * Carries an agent desk event's custom fields, which Gson reads from the JSON key "customFields"
 * and leaves null when absent.
 */
package com.obletor.chat.model.messages

import com.google.gson.annotations.SerializedName

data class NCWAgentDeskEventPayload(
    @SerializedName("customFields") val customFields: List<CustomField>? = null
)
