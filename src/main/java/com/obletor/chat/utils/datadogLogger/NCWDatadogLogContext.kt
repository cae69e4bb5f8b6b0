/*
 * Carries the optional request headers, payload, data, tags and extras that go with one remote log
 * event.
 */
package com.obletor.chat.utils.datadogLogger

data class NCWDatadogLogContext(
    val headers: Map<String, String>? = null,
    val payload: Map<String, Any>? = null,
    val data: Map<String, Any>? = null,
    val tags: Map<String, String>? = null,
    val extras: Map<String, Any>? = null
)
