/*
 * Lists the two ways the chatbot can be dismissed, each with a lowercase string value that
 * toString returns.
 */
package com.obletor.chat.utils.animation

/**
 * Defines how the chatbot behaves when dismissed.
 */
enum class NCWDismissBehavior(val value: String) {

    /**
     * The chatbot view is destroyed.
     */
    DESTROY("destroy"),

    /**
     * The chatbot view is hidden.
     */
    HIDE("hide");

    /**
     * Get the string representation of the dismiss behavior.
     *
     * @return The value string.
     */
    override fun toString(): String {
        // For example, HIDE prints as "hide".
        return value
    }
}
