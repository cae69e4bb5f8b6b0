/*
 * What a message row asks of the chat screen when the user acts on it (through the link, quick
 * reply, carousel, source and form callbacks the rows hold).
 */
package com.obletor.chat.ui.view

import com.google.gson.JsonObject
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.Component
import com.obletor.chat.model.messages.FileUploadData
import com.obletor.chat.model.messages.NCWAttachmentList

interface NCWChatActionCallback {
    fun handleHyperlinkClick(url: String)

    fun openFormSheet(message: NCWMessage)
    fun onSubmitLLMForm(payload: String, labels: String, attachment: NCWAttachmentList)
    fun onHtmlFormSubmit(message: NCWMessage, data: JsonObject)
    fun onSubmitForm(payload: String?, values: String?, attachments: ArrayList<NCWAttachmentList>)
    fun onFormComponent(component: Component, formAdapter: NCWFormAdapter)
    fun onFormRetry(component: Component?, data: FileUploadData, formAdapter: NCWFormAdapter)
}
