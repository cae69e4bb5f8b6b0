/*
 * Maps message type strings to the enum's entries.
 */
package com.obletor.chat.model.messages

enum class NCWIOTMessageType(val value: String) {
    TEXT("TextResponse"),
    IMAGE("ImageResponse"),
    VIDEO("VideoResponse"),
    FILE("FileAttachment");

    companion object {
        fun fromValue(value: String?): NCWIOTMessageType? {
            // The match ignores case, so "textresponse" yields TEXT; null or unmatched input
            // returns null.
            return entries.find { it.value.equals(value, ignoreCase = true) }
        }
    }
}
