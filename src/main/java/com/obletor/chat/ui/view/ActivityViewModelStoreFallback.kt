/*
 * Lambda returning the activity's viewModelStore whenever it is invoked.
 */
package com.obletor.chat.ui.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private val ComponentActivity.ActivityViewModelStoreFallback: () -> ViewModelStore
    get() = { viewModelStore }
