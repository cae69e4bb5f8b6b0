/*
 * Holds process-wide provider and processor references, both null until a caller assigns them.
 */
package com.obletor.chat.utils.security

object NCWSecurityManager {
    var securityProvider: NCWSecurityProvider? = null

    var securityProcessor: NCWSecurityProcessor? = null
}
