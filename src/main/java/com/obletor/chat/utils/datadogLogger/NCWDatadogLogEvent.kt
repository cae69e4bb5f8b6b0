/*
 * Builds the immutable events handed to NCWDatadogLogger.log: a message, a level, and an optional
 * error, context and caller name. The factories fix the level and leave invokingFunction null, so
 * the logger reads the caller from the stack.
 */
package com.obletor.chat.utils.datadogLogger

data class NCWDatadogLogEvent(
    val message: String,
    val level: NCWDatadogLogger.Level,
    val error: Throwable? = null,
    val context: NCWDatadogLogContext? = null,
    val invokingFunction: String? = null
) {
    companion object {
        fun debug(
            message: String,
            context: NCWDatadogLogContext = NCWDatadogLogContext()
        ): NCWDatadogLogEvent {
            return NCWDatadogLogEvent(message, NCWDatadogLogger.Level.DEBUG, context = context)
        }

        fun info(
            message: String,
            context: NCWDatadogLogContext = NCWDatadogLogContext()
        ): NCWDatadogLogEvent {
            return NCWDatadogLogEvent(message, NCWDatadogLogger.Level.INFO, context = context)
        }

        fun warn(
            message: String,
            context: NCWDatadogLogContext = NCWDatadogLogContext()
        ): NCWDatadogLogEvent {
            return NCWDatadogLogEvent(message, NCWDatadogLogger.Level.WARN, context = context)
        }

        /**
         * Only this factory takes a Throwable, which the logger later sends as its toString text
         * under the "error" key.
         */
        fun error(
            message: String,
            error: Throwable? = null,
            context: NCWDatadogLogContext = NCWDatadogLogContext()
        ): NCWDatadogLogEvent {
            return NCWDatadogLogEvent(message, NCWDatadogLogger.Level.ERROR, error, context)
        }
    }
}
