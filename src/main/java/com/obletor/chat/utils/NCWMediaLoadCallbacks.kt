/*
 * Optional load hooks, where success receives the loaded Drawable.
 */
package com.obletor.chat.utils

import android.graphics.drawable.Drawable

internal data class NCWMediaLoadCallbacks(
    val onSuccess: ((Drawable) -> Unit)? = null,
    val onFailure: (() -> Unit)? = null
)
