/*
 * Declares the animation styles for showing and dismissing the chatbot, each paired with a
 * lowercase name string; toString returns that string, so a value prints as its name.
 */
package com.obletor.chat.utils.animation

/**
 * Enum representing different animation types for chatbot bring-in and dismiss animations.
 */
enum class NCWAnimationType(val typeName: String) {

    /**
     * Fade animation.
     */
    FADE("fade"),

    /**
     * Slide animation.
     */
    SLIDE("slide"),

    /**
     * Scale animation.
     */
    SCALE("scale"),

    /**
     * None animation - view appears/disappears without animation.
     */
    NONE("none"),

    /**
     * System default animation.
     */
    SYSTEM("system");

    /**
     * Get the string representation of the animation type.
     *
     * @return The type name string.
     */
    override fun toString(): String {
        // For example, SLIDE prints as "slide".
        return typeName
    }
}
