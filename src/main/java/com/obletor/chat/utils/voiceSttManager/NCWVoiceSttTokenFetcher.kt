/*
 * Declares a suspending source of speech-to-text tokens for a conversation.
 */
package com.obletor.chat.utils.voiceSttManager

//voiceSTT credential fetcher
interface NCWVoiceSttTokenFetcher {
    suspend fun fetchToken(conversationId: String): NCWVoiceSttToken?
}
