/*
 * Hands a form component, possibly null, and its file upload data straight to the retry handler,
 * unchanged.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.messages.Component
import com.obletor.chat.model.messages.FileUploadData

internal class FormRetryCallback(
    private val onRetryFormData: (Component?, FileUploadData) -> Unit
) : (Component?, FileUploadData) -> Unit {
    override fun invoke(component: Component?, fileUploadData: FileUploadData) {
        onRetryFormData(component, fileUploadData)
    }
}
