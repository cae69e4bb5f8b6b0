/*
 * Holds Datadog switches for the whole integration, for logs and for network info, plus a severity
 * threshold; each SerializedName maps a flag to a shorter JSON key.
 */
package com.obletor.chat.model.datadog

import com.google.gson.annotations.SerializedName
import com.obletor.chat.utils.datadogLogger.NCWLogSeverity

data class NCWDatadogConfig(
    @SerializedName("enabled")
    val isEnabled: Boolean = false,
    @SerializedName("logsEnabled")
    val isLogEnabled: Boolean = false,
    @SerializedName("networkInfoEnabled")
    val isNetworkInfoEnabled: Boolean = false,
    val logSeverityThreshold: NCWLogSeverity = NCWLogSeverity.info,
)
