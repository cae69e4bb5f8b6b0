/*
 * Maps raw strings to event types. fromValue scans the constants in declaration order and returns
 * NONE when nothing matches.
 */
package com.obletor.chat.utils.events

/**
 * Event types identified by their [rawValue]. Unknown values map to [NONE].
 */
enum class ObletorEventType(val rawValue: String) {
    REAUTHORIZATION_SUCCESS("reauthorization_success"),

    REAUTHORIZATION_FAILURE("reauthorization_failure"),

    CUSTOM("custom"),

    /** Fallback for unrecognised values. */
    NONE("none"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive: "Custom" returns NONE. The literal "none" also
         * returns NONE, the same as an unknown value.
         */
        fun fromValue(value: String): ObletorEventType =
            values().firstOrNull { it.rawValue == value } ?: NONE
    }
}
