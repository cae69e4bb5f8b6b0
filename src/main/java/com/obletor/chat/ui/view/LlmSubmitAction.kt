/*
 * Submits an LLM form from a response holder, then switches the holder to its submitted view.
 */
package com.obletor.chat.ui.view

import android.view.View

import com.obletor.chat.model.NCWMessage
import com.obletor.chat.model.messages.NCWAttachmentList

internal class LlmSubmitAction(
    private val adapter: NCWLlmFormAdapter,
    private val holder: NCWChatAdapter.ResponseViewHolder,
    private val attachmentList: NCWAttachmentList,
    private val message: NCWMessage
) {
    /**
     * The payload and labels are read from the current adapter before anything changes, so they
     * hold the user's entries.
     */
    suspend fun invoke() {
        val payload = adapter.createPayload()
        val labeledValues = adapter.createLabelResponse()
        holder.chatActionCallback.onSubmitLLMForm(payload, labeledValues, attachmentList)

        // Stored on the message, so a rebind can show the SUBMITTED state and its values.
        message.llmSubmittedValues = labeledValues
        message.llmFormStatus = "SUBMITTED"
        adapter.setFormSubmitted()

        holder.btnLlmSubmit.visibility = View.GONE
        holder.setLlmButtonState(false, holder.btnLlmSubmit)
        holder.showLlmSubmittedView()
        // Replaces the field list with a new adapter built from the schema, or from an empty list
        // when the schema is null, and the submitted labels.
        holder.rvLlmFormFields.adapter = NCWLlmFormAdapter(
            message.schema ?: emptyList(),
            LinkedHashMap(),
            labeledValues,
            false
        )
    }
}
