/*
 * The part of the host's settings that identifies a chat session: bot, backend, custom parameters
 * and signed-in user. stableHash is the same for equal settings on every run, so a change since
 * the last start can be told from the stored hash.
 */
package com.obletor.chat.utils

import com.obletor.chat.survey.NCWSignInUserDetails
import java.security.MessageDigest

internal data class NCWObletorConfigContext(
    val botRefId: String?,
    val baseUrl: String?,
    val customParameters: Map<String, String>?,
    val signInUserDetails: NCWSignInUserDetails?
) {
    val stableHash: String
        get() {
            val parameters = customParameters.orEmpty().toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
            val user = signInUserDetails?.let { "${it.name}|${it.email}|${it.phoneNumber}" }
            val text = listOf(botRefId, baseUrl, parameters, user).joinToString("\n")
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
}
