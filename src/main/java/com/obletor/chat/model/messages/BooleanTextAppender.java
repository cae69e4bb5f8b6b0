/*
 * Appends a flag as true or false plus one character to a caller's builder and returns all of its
 * text.
 */
package com.obletor.chat.model.messages;

public abstract class BooleanTextAppender {

    // Appends the given boolean and then the character to the builder and returns the result
    public static String appendBoolean(StringBuilder sb, boolean flag, char c) {
        return sb.append(flag).append(c).toString();
    }

}
