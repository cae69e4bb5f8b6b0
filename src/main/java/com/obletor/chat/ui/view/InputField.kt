/*
 * Pairs an EditText with the TextView that shows its error message.
 */
package com.obletor.chat.ui.view

import android.widget.EditText
import android.widget.TextView

data class InputField(
    val editText: EditText,
    val errorTextView: TextView
)
