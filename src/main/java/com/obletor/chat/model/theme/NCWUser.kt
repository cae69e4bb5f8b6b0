/*
 * Holds immutable user settings: an active flag and a track string.
 */
package com.obletor.chat.model.theme

data class NCWUser(val active: Boolean, val track: String)
