/*
 * The MQTT connection states NCWAwsIotManager logs, each with its level and message.
 */
package com.obletor.chat.awsiot

import com.obletor.chat.utils.logger.NCWLogLevel

internal enum class AwsLogMessage(val level: NCWLogLevel, val message: String) {
    CONNECTING(NCWLogLevel.INFO, "AWS IoT: connecting"),
    RECONNECTING(NCWLogLevel.WARN, "AWS IoT: connection lost, reconnecting"),
    CONNECTED(NCWLogLevel.INFO, "AWS IoT: connected"),
    CONNECTION_LOST(NCWLogLevel.ERROR, "AWS IoT: connection lost")
}
