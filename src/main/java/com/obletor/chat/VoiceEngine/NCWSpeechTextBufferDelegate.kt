/*
 * Callback contract a speech text buffer uses to report text it produces, marked final or not, its
 * resets, and initial text.
 */
package com.obletor.chat.VoiceEngine

interface NCWSpeechTextBufferDelegate {
    fun onTextProduced(buffer: NCWSpeechTextBuffer, text: String, isFinal: Boolean)
    fun onTextBufferReset(buffer: NCWSpeechTextBuffer)
    fun onInitialTextReceived(buffer: NCWSpeechTextBuffer, text: String)
}
