/*
 * The kinds of chat rows, each tied to the attachment type name a bot message carries; lookup
 * ignores case, and an unknown name gives null. HTML is an inline HTML form (its text the page),
 * FORM a custom form (its text the JSON list of FormSchema).
 */
package com.obletor.chat.model

enum class MessageType(val typeName: String) {
    TEXT("ai.msg.domain.responses.core.Text"),
    IMAGE("ai.msg.domain.responses.core.Image"),
    VIDEO("ai.msg.domain.responses.core.Video"),
    FILE("ai.msg.domain.responses.core.GenericFileAttachment"),
    AUDIO("ai.msg.domain.responses.core.Audio"),
    CAROUSEL("ai.msg.domain.responses.core.Carousel"),
    CARD("ai.msg.domain.responses.core.Card"),
    MULTISOURCE("ai.msg.domain.responses.core.MultipleSource"),
    MESSAGEINFO("ai.msg.domain.responses.core.MessageInfoAttachment"),
    HTML("ncw-html"),
    FORM("ncw-form");

    companion object {
        fun fromTypeName(typeName: String): MessageType? =
            entries.find { it.typeName.equals(typeName, ignoreCase = true) }
    }
}
