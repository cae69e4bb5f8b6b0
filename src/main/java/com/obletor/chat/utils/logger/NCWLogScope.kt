/*
 * Public scope is always visible; internal scope only when the app package is in a fixed list.
 */
package com.obletor.chat.utils.logger

enum class NCWLogScope {
    INTERNAL_ONLY,
    PUBLIC_VISIBLE;

    private val isInternalBuild: Boolean
        get() {
            val internalPackages = "com.obletor.chat,com.obletor.sampleapplication"
                .split(",")
                .toSet()
            // Before NCWContextProvider.init the package name is empty, so internal logs stay
            // hidden.
            return internalPackages.contains(NCWContextProvider.packageName)
        }

    val isVisible: Boolean
        get() = this == PUBLIC_VISIBLE || isInternalBuild
}
