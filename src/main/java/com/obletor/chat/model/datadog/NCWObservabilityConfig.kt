/*
 * Wraps an optional Datadog config, which is null when no observability settings are given.
 */
package com.obletor.chat.model.datadog

data class NCWObservabilityConfig(
    val datadog: NCWDatadogConfig? = null
)
