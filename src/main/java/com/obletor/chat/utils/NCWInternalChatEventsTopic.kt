/*
 * Maps each region or environment constant to its event topic. Production regions share one topic
 * and test environments share another.
 */
package com.obletor.chat.utils

internal enum class NCWInternalChatEventsTopic(
    val event: String
) {
    us("chat_widget_events"),
    sg("chat_widget_events"),
    eu("chat_widget_events"),
    qa("chat_widget_events_qa"),
    qaint("chat_widget_events_qa"),
    dev("chat_widget_events_qa")
}
