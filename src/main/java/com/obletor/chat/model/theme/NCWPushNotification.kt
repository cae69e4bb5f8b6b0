/*
 * Holds push notification flags and an interval in seconds; custom defaults to an empty map.
 */
package com.obletor.chat.model.theme

data class NCWPushNotification(
    val enabled: Boolean,
    val activeEnabled: Boolean,
    val activeIntervalSeconds: Int,
    val custom: Map<String, Any> = emptyMap(),
)
