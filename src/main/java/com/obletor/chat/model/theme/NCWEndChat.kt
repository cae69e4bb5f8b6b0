/*
 * Carries end-of-chat settings and computes an effective force-quit timeout from the optional raw
 * value.
 */
package com.obletor.chat.model.theme

internal data class NCWEndChat(
  val downloadTranscript: Boolean,
  val endChatButtonCTA: String,
  val endChatCancelButtonCTA: String,
  val endChatGreetingDelay: String,
  val endChatGreeting: String,
  val endChatQuery: String,
  val idleTimeout: Long,
  val agentDeskIdleTimeout: Long? = null,
  val isSendTranscriptEnabled: Boolean,
  private val forceQuitTimeout: Long? = null,
  val sendTranscriptCTA: String,
  val triggerTopicAtEndChat: String? = null,
  val isLogoutEnabled: Boolean? = false,
) {
  val _forceQuitTimeout: Long
    get() {
      // A null raw value skips the let block and yields 5000; otherwise 1200 becomes 3000 and 8000
      // stays 8000.
      return forceQuitTimeout?.let {
        if (forceQuitTimeout < 3000L) {
          // Values below 3000 milliseconds are raised to 3000 milliseconds.
          return 3000L
        } else {
          forceQuitTimeout
        }
      } ?: 5000L
    }
}
