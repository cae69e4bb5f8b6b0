/*
 * Maps each logger Level one-to-one onto the NCWLogSeverity used for threshold checks and remote
 * sending.
 */
package com.obletor.chat.utils.datadogLogger

internal val NCWDatadogLogger.Level.asSeverity: NCWLogSeverity
    get() = when (this) {
        NCWDatadogLogger.Level.ERROR -> NCWLogSeverity.error
        NCWDatadogLogger.Level.WARN -> NCWLogSeverity.warn
        NCWDatadogLogger.Level.INFO -> NCWLogSeverity.info
        NCWDatadogLogger.Level.DEBUG -> NCWLogSeverity.debug
    }
