/*
 * Keeps the application context after init so other code can read the app package name without
 * being handed a Context.
 */
package com.obletor.chat.utils.logger

import android.content.Context

object NCWContextProvider {
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Only the application context is stored, not the passed one, so an Activity or Service is
        // not held by this singleton.
        appContext = context.applicationContext
    }

    internal fun getAppContextOrNull(): Context? {
        return if (::appContext.isInitialized) appContext else null
    }

    val packageName: String
        get() {
            return if (::appContext.isInitialized) appContext.packageName!! else ""
        }
}
