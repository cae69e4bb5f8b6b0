/*
 * Three coarse log settings, from silent to all output.
 */
package com.obletor.chat.utils.logger

enum class ObletorSDKLogLevel {
    NONE,   // No logs
    ERROR,  // Only errors
    INFO    // All logs
}
