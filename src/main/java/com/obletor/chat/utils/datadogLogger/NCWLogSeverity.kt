/*
 * Severity levels for remote logging: each carries a priority, falls into one of three ranks for
 * threshold checks, and maps to one of three remote level names.
 */
package com.obletor.chat.utils.datadogLogger

enum class NCWLogSeverity(val priority: Int) {
    debug(3),
    info(4),
    notice(4),
    warn(5),
    error(6),
    critical(6);

    private val severityRank: Int
        get() = when (this) {
            debug, info, notice -> 0
            warn -> 1
            error, critical -> 2
        }

    /**
     * Compares ranks rather than priority, so debug meets an info threshold (both rank 0) while
     * warn fails an error threshold (1 < 2).
     */
    fun meetsThreshold(threshold: NCWLogSeverity): Boolean =
        severityRank >= threshold.severityRank

    val remoteLevel: String
        get() = when (this) {
            debug, info, notice -> "info"
            warn -> "warn"
            error, critical -> "error"
        }
}
