/*
 * Tracks the lifecycle of HTML forms embedded in chat messages. It finds the most recent active
 * form near the end of the message list, re-checks that reference before use, and records a
 * submitted state on it. Submitted state travels as a JSON object of string attributes:
 * buildFormPayloadValue wraps it with the form's request id, attachFormPayloadToWebhook appends
 * that string as a custom attribute on an outgoing webhook payload, and
 * parseSubmittedHtmlFormState reads the same shape back. buildStateUpdateJs turns a state and its
 * attributes into a script that dispatches an NCW_STATE_UPDATE event to the page.
 */
package com.obletor.chat.ui.view

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.NCWAdditionalAttributes
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.toHtmlFormPayloadAttribute
import org.json.JSONObject

/**
 * State and scanning policy for ncw-html forms.
 */
internal object NCWHtmlFormStateHelper {

    /**
     * Only this many trailing messages are searched. With 50 messages and the default window,
     * indices 49 down to 30 are checked.
     */
    const val ACTIVE_HTML_FORM_SCAN_WINDOW = 20

    /**
     * Pairs a list position with the form's request id so a later lookup can detect that the list
     * changed under the index.
     */
    data class ActiveHtmlFormRef(val index: Int, val requestId: String?)

    /**
     * Values that do not start with "{" after leading whitespace are returned as they are. JSON
     * values yield their "value" member, and a missing member or a parse failure falls back to the
     * raw string.
     */
    fun extractHtmlContent(rawValue: String, logTag: String = "FORM_HTML"): String {
        if (!rawValue.trimStart().startsWith("{")) return rawValue
        return try {
            val jsonObject = Gson().fromJson(rawValue, JsonObject::class.java)
            jsonObject.get("value")?.asString ?: rawValue
        } catch (e: Exception) {
            NCWLogEngine.logError(logTag, "JSON parsing failed: ${e.message}")
            rawValue
        }
    }

    /**
     * A form counts as active only when it has HTML content and its state is one of these three.
     * Any other state, including null, means inactive.
     */
    fun isActiveHtmlForm(message: NCWMessage): Boolean {
        return message.htmlContent != null &&
            (message.htmlState == "initial" ||
                message.htmlState == "continue" ||
                message.htmlState == "history")
    }

    /**
     * Scans backward so the newest active form wins. Returns null for an empty list or a
     * non-positive window.
     */
    fun findActiveHtmlFormRef(
        messages: List<NCWMessage>,
        scanWindow: Int = ACTIVE_HTML_FORM_SCAN_WINDOW
    ): ActiveHtmlFormRef? {
        if (messages.isEmpty() || scanWindow <= 0) return null
        // Clamps the lower bound to zero when the list is shorter than the window. For example, 5
        // messages with a window of 20 scan indices 4 down to 0.
        val safeScanStart = (messages.size - scanWindow).coerceAtLeast(0)
        for (scanIndex in messages.lastIndex downTo safeScanStart) {
            val candidate = messages[scanIndex]
            if (!isActiveHtmlForm(candidate)) continue
            return ActiveHtmlFormRef(index = scanIndex, requestId = candidate.requestID)
        }
        return null
    }

    /**
     * Returns null if the index is now out of range, if it points at a message with a different
     * request id, or if that form is no longer active.
     */
    fun resolveValidatedActiveForm(messages: List<NCWMessage>, ref: ActiveHtmlFormRef): NCWMessage? {
        val form = messages.getOrNull(ref.index) ?: return null
        if (form.requestID != ref.requestId) return null
        if (!isActiveHtmlForm(form)) return null
        return form
    }

    /**
     * Because resolveStateMap(null) always yields the default map, the message always ends with
     * htmlState "submitted_manual" and that single-entry map as its attributes.
     */
    fun applySubmittedManualState(message: NCWMessage): Map<String, String> {
        val normalizedMap = resolveStateMap(null)
        message.htmlState = normalizedMap["status"]
            ?: "submitted_manual"
        message.stateUpdateAttributes = normalizedMap
        return normalizedMap
    }

    /**
     * Null and JSON-null elements give null. Any other element, object or not, is serialized as
     * its JSON text.
     */
    fun extractStateUpdateAttributesJson(stateUpdateElement: JsonElement?): String? {
        if (stateUpdateElement == null || stateUpdateElement.isJsonNull) return null
        return stateUpdateElement.toString()
    }

    /**
     * Non-null values are read as strings, so a nested object or array makes asString throw and
     * the whole result becomes null. JSON null values become empty strings.
     */
    fun buildStateUpdateMap(stateUpdateElement: JsonElement?): Map<String, String>? {
        if (stateUpdateElement == null || !stateUpdateElement.isJsonObject) return null
        return try {
            val result = mutableMapOf<String, String>()
            val obj = stateUpdateElement.asJsonObject
            for ((key, value) in obj.entrySet()) {
                result[key] = if (value == null || value.isJsonNull) "" else value.asString
            }
            result
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null or empty input falls back to a map with status "submitted_manual". Any other map is
     * returned unchanged.
     */
    fun resolveStateMap(stateUpdateMap: Map<String, String>?): Map<String, String> {
        if (stateUpdateMap == null || stateUpdateMap.isEmpty()) {
            return mapOf(
                "status" to "submitted_manual"
            )
        }
        return stateUpdateMap
    }

    fun buildFormPayloadValue(
        stateUpdateAttributesJson: String?,
        formRequestId: String?
    ): String {
        // A non-null string must be a JSON object, otherwise the JSONObject constructor throws to
        // the caller.
        val stateUpdateJson = if (stateUpdateAttributesJson != null) {
            JSONObject(stateUpdateAttributesJson)
        } else {
            JSONObject().put("status", "submitted_manual")
        }

        val payloadJson = JSONObject().apply {
            put("state_update_attributes", stateUpdateJson)
            // The request id key is omitted when null, and parseSubmittedHtmlFormState then
            // rejects the payload.
            if (formRequestId != null) {
                put("ncw_html_form_request_id", formRequestId)
            }
        }
        return payloadJson.toString()
    }

    fun attachFormPayloadToWebhook(
        basePayload: NCWWebhookPayload,
        stateUpdateAttributesJson: String?,
        formRequestId: String?
    ): NCWWebhookPayload {
        val formPayloadValue = buildFormPayloadValue(stateUpdateAttributesJson, formRequestId)

        // Existing custom attributes are kept, and the form payload is appended after them.
        val existingAttributes = basePayload.requestBody?.additionalAttributes?.CUSTOM_ATTRIBUTES.orEmpty()
        val updatedAttributes = existingAttributes.toMutableList().apply {
            add(toHtmlFormPayloadAttribute(formPayloadValue))
        }

        // When requestBody is null the result keeps it null, so the form payload is not attached.
        return basePayload.copy(
            requestBody = basePayload.requestBody?.copy(
                additionalAttributes = NCWAdditionalAttributes(
                    CUSTOM_ATTRIBUTES = updatedAttributes
                )
            )
        )
    }

    /**
     * Parses the payload generated by [buildFormPayloadValue]/[attachFormPayloadToWebhook].
     */
    fun parseSubmittedHtmlFormState(rawFormPayload: String): Pair<String, Map<String, String>>? {
        // Returns null on malformed JSON, a missing or empty request id, or state attributes that
        // are not an object. Values follow the same string conversion as buildStateUpdateMap.
        return try {
            val root = Gson().fromJson(rawFormPayload, JsonObject::class.java)
            val requestId = root.get("ncw_html_form_request_id")?.asString
            val stateUpdateAttributes = root.get("state_update_attributes")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
            if (requestId.isNullOrEmpty() || stateUpdateAttributes == null) return null

            val map = mutableMapOf<String, String>()
            for ((key, value) in stateUpdateAttributes.entrySet()) {
                map[key] = if (value == null || value.isJsonNull) "" else value.asString
            }
            requestId to map
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any submitted state, even an empty map, turns a history message into "submitted".
     */
    fun resolveHistoryState(submittedState: Map<String, String>?): String {
        return if (submittedState != null) {
            "submitted"
        } else {
            "history"
        }
    }

    /**
     * Returns null when there is no state, and null attributes become an empty object. The
     * attribute map is embedded as a JSON object literal, for example
     * {"status":"submitted_manual"}.
     */
    fun buildStateUpdateJs(htmlState: String?, attributes: Map<String, String>?): String? {
        if (htmlState == null) return null
        val attrs = attributes ?: emptyMap()
        val attrsJson = JSONObject(attrs).toString()
        // The state is emitted as an escaped JS string literal
        val stateLiteral = JSONObject.quote(htmlState)
        return """
                (function() {
                  window.dispatchEvent(new CustomEvent("NCW_STATE_UPDATE", {
                    detail: {
                      eventType: "STATE_UPDATE",
                      state_update_attributes: $attrsJson,
                      state: $stateLiteral
                    }
                  }));
                })();
        """.trimIndent()
    }
}
