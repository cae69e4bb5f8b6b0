/*
 * Enumerates the states a connection can be in, from connecting through lost, reconnected, unknown
 * and disconnected.
 */
package com.obletor.chat.awsiot

enum class NCWConnectionStatus {
    CONNECTING,
    CONNECTED,
    CONNECTION_LOST,
    RE_CONNECTED,
    UNKNOWN,
    DISCONNECTED
}
