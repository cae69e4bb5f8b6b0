/*
 * Device status reply where only success is required; message and data default to null.
 */
package com.obletor.chat.model.device

data class NCWDeviceStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val data: Any? = null // Make it nullable
)
