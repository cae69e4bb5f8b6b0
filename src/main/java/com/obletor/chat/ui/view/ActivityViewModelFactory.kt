/*
 * Lambda yielding the activity's defaultViewModelProviderFactory, read on each invocation.
 */
package com.obletor.chat.ui.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal val ComponentActivity.ActivityViewModelFactory: () -> ViewModelProvider.Factory
    get() = { defaultViewModelProviderFactory }
