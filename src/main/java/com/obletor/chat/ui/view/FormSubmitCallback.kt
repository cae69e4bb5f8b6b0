/*
 * Forwards a submitted form's payload, values and attachments to the wrapped handler, then locks
 * and redraws the holder's form.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.messages.NCWAttachmentList

internal class FormSubmitCallback(
    private val formData: (String?, String?, ArrayList<NCWAttachmentList>) -> Unit,
    private val holder: NCWChatAdapter.FormViewHolder
) : (String?, String?, ArrayList<NCWAttachmentList>) -> Unit {
    override fun invoke(payload: String?, submitValues: String?, attachments: ArrayList<NCWAttachmentList>) {
        formData(payload, submitValues, attachments)
        // Runs only after the submission is forwarded; a null formAdapter skips both the lock and
        // the redraw.
        holder.formAdapter?.setClickable(false)
        holder.formAdapter?.updateView()
    }
}
