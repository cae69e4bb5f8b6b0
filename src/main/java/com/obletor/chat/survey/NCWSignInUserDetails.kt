/*
 * Details of the signed-in user that the host passes in, sent with events as userdetails.
 */
package com.obletor.chat.survey

data class NCWSignInUserDetails(
    val name: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null
)
