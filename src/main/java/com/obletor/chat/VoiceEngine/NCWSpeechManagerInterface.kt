/*
 * Declares the callback the manager exposes for ending a speech stream.
 */
package com.obletor.chat.VoiceEngine

interface NCWSpeechManagerInterface {
    fun onStreamEnd()
}
