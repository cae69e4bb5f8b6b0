/*
 * Appends a string and then one character to a caller-supplied builder and returns everything the
 * builder now holds.
 */
package com.obletor.chat.VoiceEngine;

public abstract class TextAppender {

    // Appends the given string and then the character to the builder and returns the result
    public static String appendChar(StringBuilder sb, String currentText, char c) {
        return sb.append(currentText).append(c).toString();
    }

}
