/*
 * Filters log events and forwards the ones that pass to NCWRemoteLoggingService. log wraps
 * logInternal, which reads the Datadog config from theme data. It drops the event unless both
 * enable flags hold and its severity meets the threshold. Otherwise it builds a context map and
 * sends it with a caller name. The two nullable flags are process-wide overrides set through the
 * internal setters, and null means follow the config.
 */
package com.obletor.chat.utils.datadogLogger

import com.obletor.chat.model.datadog.NCWDatadogConfig
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine

/**
 * Datadog remote metadata & error logging facility.
 */
object NCWDatadogLogger : NCWDatadogLogging {

    enum class Level(val priority: Int) {
        DEBUG(3), INFO(4), WARN(5), ERROR(6)
    }

    private const val SOURCE = "ANDROID"

    private var isEnableDatadog: Boolean? = null
    private var isEnableLogger: Boolean? = null

    private fun logInternal(event: NCWDatadogLogEvent) {
        // A failed theme lookup counts as no config, so both flags fall back to false unless they
        // are overridden.
        val config: NCWDatadogConfig? = try {
            NCWThemeUtils.themeData?.observability?.datadog
        } catch (error: Throwable) {
            null
        }

        // The override is checked first, then the config, then false: with isEnableDatadog null
        // and config.isEnabled true, remote logging is on.
        val isDatadogEnabledEffective = isEnableDatadog ?: (config?.isEnabled ?: false)
        val isLoggerEnabledEffective = isEnableLogger ?: (config?.isLogEnabled ?: false)

        if (!isDatadogEnabledEffective || !isLoggerEnabledEffective) {
            NCWLogEngine.logDebugContext(arrayOf("Remote logging disabled (enabled=$isDatadogEnabledEffective, logsEnabled=$isLoggerEnabledEffective). Dropping log."), tag = "DatadogLogger")
            return
        }

        // Threshold comes from config, defaulting to info.
        val effectiveThreshold = config?.logSeverityThreshold ?: NCWLogSeverity.info
        val mappedSeverity = event.level.asSeverity
        if (!mappedSeverity.meetsThreshold(effectiveThreshold)) {
            NCWLogEngine.logDebugContext(arrayOf("Log below severity threshold ($effectiveThreshold). Dropping log."), tag = "DatadogLogger")
            return
        }

        // An explicit caller name on the event skips the stack walk.
        val invokingFunction = event.invokingFunction ?: getInvokingFunction()

        val contextMap = mutableMapOf<String, Any>()
        contextMap["source"] = SOURCE
        // Headers and payload are sent only when network info is enabled; null or empty maps are
        // left out here and below.
        if (config?.isNetworkInfoEnabled == true) {
            event.context?.headers.takeIf { !it.isNullOrEmpty() }?.let { contextMap["headers"] = it }
            event.context?.payload.takeIf { !it.isNullOrEmpty() }?.let { contextMap["requestPayload"] = it }
        }
        event.context?.data.takeIf { !it.isNullOrEmpty() }?.let { contextMap["data"] = it }
        event.context?.extras.takeIf { !it.isNullOrEmpty() }?.let { contextMap["extras"] = it }
        event.error?.let { contextMap["error"] = it.toString() }

        NCWRemoteLoggingService.send(mappedSeverity, invokingFunction, event.message, contextMap)
    }

    private fun getInvokingFunction(): String = try {
        val stackTrace = Throwable().stackTrace
        // Takes the fourth stack frame as "fileName.methodName"; a shorter stack or any exception
        // gives "unknown".
        val caller = stackTrace.getOrNull(3)
        if (caller != null) "${caller.fileName}.${caller.methodName}" else "unknown"
    } catch (e: Exception) {
        "unknown"
    }

    override fun log(event: NCWDatadogLogEvent) {
        // Any failure inside logInternal is swallowed, so log never throws to its caller.
        runCatching { logInternal(event) }
    }

    /**
     * Internal helper to override Datadog logging enabled flag.
     * @param enabled true to enable, false to disable, null to use config default (config.isEnabled)
     */
    internal fun setDatadogEnabled(enabled: Boolean?) {
        isEnableDatadog = enabled
    }

    internal fun isDatadogEnabled(): Boolean {
        // Reports only the override; a null flag reads as false whatever the config says.
        return (isEnableDatadog ?: false)
    }

    internal fun setLoggerEnabled(enabled: Boolean?) {
        isEnableLogger = enabled
    }

    internal fun isLoggerEnabled(): Boolean {
        return (isEnableLogger ?: false)
    }
}
