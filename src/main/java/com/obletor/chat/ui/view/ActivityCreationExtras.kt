/*
 * Lambda returning the producer's extras, or defaultViewModelCreationExtras when the producer is
 * absent or returns null.
 */
package com.obletor.chat.ui.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.ActivityCreationExtras(extrasProducer: (() -> CreationExtras?)?): () -> CreationExtras =
    { extrasProducer?.invoke() ?: defaultViewModelCreationExtras }
