/*
 * Lambda yielding the activity's viewModelStore, fetched at each invocation.
 */
package com.obletor.chat.ui.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal val ComponentActivity.ActivityViewModelStore: () -> ViewModelStore
    get() = { viewModelStore }
