/*
 * Four severities, each carrying its own name as tag.
 */
package com.obletor.chat.utils.logger

enum class NCWLogLevel(val tag: String) {
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR")
}
