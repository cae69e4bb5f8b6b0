/*
 * Records the SDK's analytics events (terms accepted or refused, links opened, ...): each event is
 * written to the SDK log with its name and properties.
 */
package com.obletor.chat.utils.analyticsManager

import com.obletor.chat.utils.logger.NCWLogEngine
import org.json.JSONObject

internal object NCWEventTracker {

    fun trackEvent(eventName: String, arguments: JSONObject? = null) {
        val event = JSONObject().put("event_name", eventName).put("timestamp", System.currentTimeMillis())
        if (arguments != null) event.put("properties", arguments)
        NCWLogEngine.logInfo(event.toString(), tag = "NCWEventTracker")
    }

    /** The common properties of an event plus its own; null values are left out. */
    fun createJsonObject(
        conversationId: String,
        botRefId: String,
        language: String,
        vararg properties: Pair<String, Any?>
    ): JSONObject {
        val json = JSONObject()
            .put("conversationId", conversationId)
            .put("botRefId", botRefId)
            .put("language", language)
        properties.forEach { (key, value) -> if (value != null) json.put(key, value) }
        return json
    }
}
