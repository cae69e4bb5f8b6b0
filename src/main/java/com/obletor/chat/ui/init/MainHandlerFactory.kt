/*
 * Supplies a new asynchronous Handler bound to the main looper on each call.
 */
package com.obletor.chat.ui.init

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

internal object MainHandlerFactory : () -> Handler {
    /**
     * Messages from an async handler are not held back by synchronization barriers.
     */
    override fun invoke(): Handler = HandlerCompat.createAsync(Looper.getMainLooper())
}
