/*
 * Holds the typing indicator switch plus its maxTime and minTime limits.
 */
package com.obletor.chat.model.theme

data class NCWTypingIndicator(val enabled: Boolean, val maxTime: Long, val minTime: Long)
