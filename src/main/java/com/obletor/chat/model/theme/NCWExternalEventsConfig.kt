/*
 * Holds optional conversation event settings, which default to null when they are not supplied.
 */
package com.obletor.chat.model.theme

internal data class NCWExternalEventsConfig(
  val conversationEvents: NCWConversationEventsConfig? = null,
)
