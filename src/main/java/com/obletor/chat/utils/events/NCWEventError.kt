/*
 * Groups event-handling failures as a sealed Exception hierarchy, so a when over NCWEventError can
 * cover every case without an else branch.
 */
package com.obletor.chat.utils.events

internal sealed class NCWEventError(override val message: String) : Exception(message) {
    data class InvalidPayload(val errorMessage: String) : NCWEventError(errorMessage)
    object MissingJWT : NCWEventError("JWT is required for reauthorization success.")
    object MissingCustomEventName : NCWEventError("Custom event name is required.")
    /**
     * Puts the rejected name into the message text.
     */
    data class ReservedCustomEventName(val eventName: String) :
        NCWEventError("Custom event name conflicts with reserved SDK event: $eventName.")
}
