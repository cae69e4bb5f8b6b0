/*
 * Maps a threshold to the levels it lets through; both engine entry points check it before scope
 * or file.
 */
package com.obletor.chat.utils.logger

enum class NCWLogFilter {
    ONLY_ERRORS,
    WARNINGS_AND_ABOVE,
    INFO_AND_ABOVE,
    ALL;

    fun allows(level: NCWLogLevel): Boolean = when (this) {
        ONLY_ERRORS -> level == NCWLogLevel.ERROR
        WARNINGS_AND_ABOVE -> level == NCWLogLevel.WARN || level == NCWLogLevel.ERROR
        // DEBUG passes only under ALL.
        INFO_AND_ABOVE -> level == NCWLogLevel.INFO || level == NCWLogLevel.WARN || level == NCWLogLevel.ERROR
        ALL -> true
    }
}
