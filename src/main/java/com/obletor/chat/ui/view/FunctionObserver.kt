/*
 * Wraps a lambda as an Observer whose identity follows the wrapped function, so two wrappers of
 * the same lambda compare equal.
 */
package com.obletor.chat.ui.view

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: (Any?)->Unit): Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Matches only objects that are both Observer and FunctionAdapter with an equal delegate;
     * hashCode follows the same delegate.
     */
    override fun equals(other: Any?): Boolean =
        (other is Observer<*> && other is FunctionAdapter)
                && functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
