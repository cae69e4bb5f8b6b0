/*
 * Lambda using the producer's CreationExtras when present and non-null, otherwise the activity's
 * defaultViewModelCreationExtras.
 */
package com.obletor.chat.ui.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private fun ComponentActivity.ActivityCreationExtrasFallback(extrasProducer: (() -> CreationExtras?)?): () -> CreationExtras =
    { extrasProducer?.invoke() ?: defaultViewModelCreationExtras }
