/*
 * Declares the one call through which events reach remote logging; NCWDatadogLogger implements it.
 */
package com.obletor.chat.utils.datadogLogger

interface NCWDatadogLogging {

    /** Public API – sends the event to remote logging. */
    fun log(event: NCWDatadogLogEvent)
}
