/*
 * Event with a required type and subtype; its metadata, user details and event info default to
 * null.
 */
package com.obletor.chat.model.endchat

import com.obletor.chat.survey.NCWSignInUserDetails

data class NCWEventData(
    val eventType: String,
    val subType: String,
    val eventMetaData: Map<String, Any>? = null,
    val userdetails: NCWSignInUserDetails? = null,
    val eventInfo: EventInfo? = null
)
