/*
 * What a message row asks of the chat screen when the user acts on it (through the link, quick
 * reply, carousel, source and form callbacks the rows hold), the thumbs of its review control
 * included.
 */
package com.obletor.chat.ui.view

import com.google.gson.JsonObject
import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.Component
import com.obletor.chat.model.messages.FileUploadData
import com.obletor.chat.model.messages.MultipleSourceDetail
import com.obletor.chat.model.messages.NCWAttachmentList
import com.obletor.chat.model.messages.NCWCarouselButton
import com.obletor.chat.model.messages.NCWQuickReplyOption
import com.obletor.chat.utils.ncw_interface.NCWFeedbackActionCallback

interface NCWChatActionCallback : NCWFeedbackActionCallback {
    fun handleHyperlinkClick(url: String)
    fun carouselButtonAction(button: NCWCarouselButton?)
    fun onQuickReply(option: NCWQuickReplyOption?, position: Int)
    fun onSourceClicked(source: MultipleSourceDetail)

    fun openFormSheet(message: NCWMessage)
    fun onSubmitLLMForm(payload: String, labels: String, attachment: NCWAttachmentList)
    fun onHtmlFormSubmit(message: NCWMessage, data: JsonObject)
    fun onSubmitForm(payload: String?, values: String?, attachments: ArrayList<NCWAttachmentList>)
    fun onFormComponent(component: Component, formAdapter: NCWFormAdapter)
    fun onFormRetry(component: Component?, data: FileUploadData, formAdapter: NCWFormAdapter)
}
