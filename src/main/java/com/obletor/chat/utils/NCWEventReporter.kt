/*
 * Builds JSON event strings and passes them to a single callback registered through
 * setEventCallback; while no callback is set, events are built and then dropped. Every reporting
 * path goes through reportEventToSDKConsumer, which nests the given key/value pairs under the
 * event-data key and adds the event type. The conversation publishers first require theme data
 * with conversation events enabled, then attach the peeked conversation id and a JSON payload.
 * Deduplication state lives in the caller's set passed to reportUniqueCallbackEvent.
 */
package com.obletor.chat.utils

import com.google.gson.Gson
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.utils.events.NCWConversationEvent
import com.obletor.chat.utils.events.NCWPublicEvent
import com.obletor.chat.utils.events.NCWPublicEventKeys
import org.json.JSONObject

object NCWEventReporter {

    internal var eventCallback: ((String) -> Unit)? = null

    fun setEventCallback(callback: ((String) -> Unit)?) {
        eventCallback = callback
    }

    fun reportEventToSDKConsumer(eventType: String, vararg data: Pair<String, Any>) {
        // Drops pairs whose value is the literal string "null", such as one produced by calling
        // toString() on a null value.
        val nonNullData = data.filterNot { it.second == "null" }
        val jsonObject = JSONObject()
        // When every pair is filtered out, the event carries only its type and no data object.
        if (nonNullData.isNotEmpty() && data.isNotEmpty()) {
            // With duplicate keys, toMap keeps the last value.
            jsonObject.put(NCWPublicEventKeys.EVENT_DATA.key, JSONObject(nonNullData.toMap()))
        }
        jsonObject.put(NCWPublicEventKeys.EVENT_TYPE.key, eventType)
        eventCallback?.invoke(jsonObject.toString())
    }

    /**
     * Reports a CUSTOM_EVENT at most once per request id (or timestamp, if there is no request id)
     * and event name.
     *
     * @return true if the event was reported, false if it was skipped because it had already been
     *         reported for this id or because [eventName] was blank.
     */
    fun reportUniqueCallbackEvent(
        processedEvents: MutableSet<String>,
        requestId: String?,
        eventName: String?,
        timestamp: Long? = null
    ): Boolean {
        val trimmedEventName = eventName?.trim()
        if (trimmedEventName.isNullOrEmpty()) {
            return false
        }
        // A requestId of " abc " becomes "abc". A blank requestId falls back to the timestamp.
        val idPart = requestId?.trim()?.takeIf { it.isNotEmpty() } ?: timestamp?.toString()

        // For example, "abc-login", or "42-login" from a timestamp of 42. With neither an id nor a
        // timestamp, the key is null and the event is always reported without deduplication.
        val eventKey = idPart?.let { "${it}-${trimmedEventName}" }
        if (eventKey != null) {
            // Set.add returns false when the key was already recorded, which marks a repeat.
            if (!processedEvents.add(eventKey)) {
                return false
            }
        }

        reportEventToSDKConsumer(
            NCWPublicEvent.CUSTOM_EVENT.value,
            NCWPublicEventKeys.EVENT_TYPE.key to trimmedEventName
        )
        return true
    }

    internal fun publishUserMessageSent(payload: NCWWebhookPayload) {
        // Returns without reporting when theme data is missing or conversation events are
        // disabled.
        NCWThemeUtils.themeData?.takeIf { it.isConversationEventsEnabled }
            ?: return

        // Serializes the payload with Gson and parses it back, so it is nested as a JSON object
        // rather than as a string.
        val userMessagePayloadJson = JSONObject(Gson().toJson(payload))
        reportEventToSDKConsumer(
            NCWPublicEvent.CUSTOM_EVENT.value,
            NCWPublicEventKeys.CONVERSATION_ID.key to NCWThemeUtils.peekConversationID().toString(),
            NCWPublicEventKeys.EVENT_TYPE.key to NCWConversationEvent.USER_MESSAGE_SENT.value,
            NCWPublicEventKeys.EVENT_PAYLOAD.key to userMessagePayloadJson
        )
    }

    fun publishConversationResponseReceived(ownerType: String?, rawPayload: String) {
        NCWThemeUtils.themeData?.takeIf { it.isConversationEventsEnabled }
            ?: return

        val messagePayloadJson = try {
            JSONObject(rawPayload)
        } catch (e: Exception) {
            return // Don't report if payload cannot be parsed as JSON
        }

        // The match ignores case. A null or any other owner type counts as a VA response.
        val eventType = when (ownerType?.uppercase()) {
            "AGENT" -> NCWConversationEvent.AGENT_RESPONSE_RECEIVED.value
            else -> NCWConversationEvent.VA_RESPONSE_RECEIVED.value
        }
        reportEventToSDKConsumer(
            NCWPublicEvent.CUSTOM_EVENT.value,
            NCWPublicEventKeys.CONVERSATION_ID.key to NCWThemeUtils.peekConversationID().toString(),
            NCWPublicEventKeys.EVENT_TYPE.key to eventType,
            NCWPublicEventKeys.EVENT_PAYLOAD.key to messagePayloadJson
        )
    }
}
