/*
 * The backend's acknowledgement of a sent message or transcript request.
 */
package com.obletor.chat.ui.viewmodel

data class NCWSendMessageResponse(
    val message: String? = null,
    val statusCode: Int? = null
)
