/*
 * The backend's answer to the masking policy request: the bot's policy inside a payload.
 */
package com.obletor.chat.model

data class NCWBotPciPolicyResponse(
    val payload: NCWBotPciPolicyPayload? = null
)

data class NCWBotPciPolicyPayload(
    val maskingFieldSetting: MaskingFieldSetting? = null
)
