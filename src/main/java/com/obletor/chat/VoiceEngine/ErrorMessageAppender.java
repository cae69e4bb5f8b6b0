/*
 * Appends an exception's message to a builder and returns all of the builder's text.
 */
package com.obletor.chat.VoiceEngine;

public abstract class ErrorMessageAppender {

    // Appends the error message to a StringBuilder and returns the result
    public static String appendErrorMessage(Exception exception, StringBuilder sb) {
        // A null message is appended as the text null.
        return sb.append(exception.getMessage()).toString();
    }

}
