/*
 * Delivers each value set on this LiveData at most once: setValue raises a pending flag, and
 * observe wraps every observer so it fires only when it atomically clears that flag.
 */
package com.obletor.chat.ui.viewmodel

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A single-event variant of MutableLiveData that only notifies active observers once per event.
 */
class NCWSingleLiveEvent<T> : MutableLiveData<T>(), Serializable {

    private val pending = AtomicBoolean(false)

    @MainThread
    @Suppress("deprecation")
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()

        // Register observer to the super class to be notified of new changes
        super.observe(owner, Observer { t ->
            // Check if the event was consumed, otherwise notify this observer
            if (pending.compareAndSet(true, false)) {
                // A later observer that receives a replayed value finds the flag already cleared
                // and is skipped; with several observers, only the first dispatched gets each
                // event.
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // The flag is raised before super.setValue because LiveData dispatches to active observers
        // during that call, and their wrappers must see it set.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Convenience method to call [setValue] with null.
     */
    @MainThread
    fun call() {
        setValue(null)
    }

    companion object {
        private val TAG: String = "SingleLiveEvent"
    }
}
