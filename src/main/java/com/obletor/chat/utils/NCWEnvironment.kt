/*
 * Maps a case-insensitive environment code string to one of a fixed set of constants, and from()
 * throws on unknown codes.
 */
package com.obletor.chat.utils

/**
 * Enum representing different deployment environments with their environment codes.
 */
enum class NCWEnvironment(val code: String) {
    us("us"),
    sg("sg"),
    eu("eu"),
    qa("qa"),
    qaint("qaint"),
    dev("dev");

    companion object {
        fun from(codeEnv: String): NCWEnvironment {
            // "US" resolves to us, and a blank or unlisted code throws IllegalArgumentException.
            return values().find { it.code.equals(codeEnv, ignoreCase = true) }
                ?: throw IllegalArgumentException("Invalid environment code: $codeEnv")
        }
    }
}
