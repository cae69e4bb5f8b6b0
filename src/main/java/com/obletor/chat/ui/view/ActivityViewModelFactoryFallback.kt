/*
 * Lambda returning the activity's defaultViewModelProviderFactory whenever it is invoked.
 */
package com.obletor.chat.ui.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private val ComponentActivity.ActivityViewModelFactoryFallback: () -> ViewModelProvider.Factory
    get() = { defaultViewModelProviderFactory }
