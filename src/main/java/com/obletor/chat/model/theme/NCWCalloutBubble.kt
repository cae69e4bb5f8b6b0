/*
 * Holds callout bubble settings: attachments, an enabled flag, an intent and a URL.
 */
package com.obletor.chat.model.theme

data class NCWCalloutBubble(
    val attachments: List<NCWAttachment>,
    val calloutBubbleEnabled: Boolean,
    val intent: String,
    val url: String
)
