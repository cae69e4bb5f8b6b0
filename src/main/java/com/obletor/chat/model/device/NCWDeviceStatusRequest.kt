/*
 * Holds a device status, push token and bot reference as one request value.
 */
package com.obletor.chat.model.device

data class NCWDeviceStatusRequest(
    val  status: String,
    val pushToken: String,
    val botRefId: String
)
