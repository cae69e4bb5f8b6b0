/*
 * The chat screen's forms (job C7) against the stand-ins, through ChatScreenTestBase: each form
 * opens from its bot message and submits to the backend. The WebView runs no JavaScript here, so
 * the tests hand the page's bridge the message the page would post.
 */
package com.obletor.chat.ui.view

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.utils.security.NCWSecurityManager
import com.obletor.chat.utils.security.NCWSecurityProcessor
import com.obletor.chat.utils.security.NCWSecurityProvider
import java.io.File
import java.util.Locale
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Bot turns are injected into both the history and the live connection, and each form is then
 * driven through its view holder or sheet until the backend records the submission.
 */
class NCWChatFormsTest : ChatScreenTestBase() {

    /** A bot turn with one attachment, published to the conversation and kept in its history. */
    private fun botSends(type: String, id: String, text: String, schema: String? = null): String {
        val requestId = UUID.randomUUID().toString()
        // The schema goes into the JSON as raw text, or null if none is given.
        val turn = JsonParser.parseString("""{"triggerType":"RESPONSE","requestId":"$requestId","ownerType":"BOT",
            "timestamp":${System.currentTimeMillis()},"attachments":[{"type":"normal","attachment":{"type":"$type",
            "id":"$id","schema":${schema ?: "null"}}}]}""").asJsonObject
        // The text is added through Gson rather than written into the string, so quotes in it (as
        // in the HTML test's markup) are escaped and cannot break the JSON.
        turn["attachments"].asJsonArray[0].asJsonObject["attachment"].asJsonObject.addProperty("text", text)
        // The turn is stored before it is published, so a reopened screen loads it from history.
        backend.history[conversationId]!! += turn
        publish(turn)
        // The requestId is returned so tests can match it in later events and payloads.
        return requestId
    }

    /**
     * reified lets the wait test the view holder's runtime type. The position is taken from the
     * first message with the id, once that message is in the list.
     */
    private inline fun <reified H> holder(id: String): H {
        waitFor { activity.messageList.any { it.messageID == id } }
        val position = activity.messageList.indexOfFirst { it.messageID == id }
        waitFor { activity.chatRecyclerView.findViewHolderForAdapterPosition(position) is H }
        return activity.chatRecyclerView.findViewHolderForAdapterPosition(position) as H
    }

    /** The request body of the user turn the backend received whose text starts with [prefix]. */
    private fun sent(prefix: String): JsonObject {
        // Only USER turns are searched, and the first one whose text starts with the prefix is
        // returned.
        fun find() = backend.history[conversationId]!!.filter { it["ownerType"].asString == "USER" }
            .map { it.getAsJsonObject("requestPayload") }
            .firstOrNull { it.getAsJsonObject("messagePayload")["text"].asString.startsWith(prefix) }
        waitFor { find() != null }
        return find()!!
    }

    /**
     * This collects every EditText under the view, depth-first, in child order.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    @Test
    fun urlFormSubmitShowsTheLabelAndTeachesTheBotAndCloseSendsTheCloseEvent() {
        open()
        // The query carries the sheet title, the row text before submit, the button text, and the
        // row texts after submit and after close.
        val url = "https://forms.example.com/contact?lang=en&webviewTitle=Contact&originalText=Tell%20us%20more" +
            "&originalButtonText=Open&submittedText=Thanks!&closedText=Maybe%20later"
        val requestId = botSends("ai.msg.domain.responses.core.Text", "form-1", url)
        fun row() = holder<NCWChatAdapter.WebFormViewHolder>("form-1").itemView
        fun rowText() = row().findViewById<TextView>(R.id.tvMessage).text.toString()
        // originalText is shown URL-decoded: "Tell%20us%20more" becomes "Tell us more".
        assertEquals("Tell us more", rowText())

        row().findViewById<View>(R.id.btnFormOpen).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("form-1")?.view != null }
        // The sheet is tagged with the attachment id.
        val sheet = activity.supportFragmentManager.findFragmentByTag("form-1") as NCWFormWebViewBottomSheet
        assertEquals("Contact", sheet.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        // The values carry one plain string and one list, to check both shapes.
        sheet.handlePostedMessage("""{"eventType":"SUBMIT_EVENT","data":{"values":{"Label":"Ada Lovelace","email":["ada@example.com"]}}}""")

        // The submitted label shows as a USER row.
        assertTrue("Ada Lovelace" in rows("USER"))
        val payload = sent("event://;LEARN_ATTRIBUTE_EVENT;").getAsJsonObject("messagePayload")
        // Keys are uppercased (Label becomes LABEL, email becomes EMAIL), the list gives its
        // single element, and the pairs are joined with &, with no trailing & here.
        assertEquals("event://;LEARN_ATTRIBUTE_EVENT;LABEL::value=Ada Lovelace&EMAIL::value=ada@example.com", payload["text"].asString)
        assertEquals("Ada Lovelace", payload["label"].asString)
        // After the submit the row shows submittedText.
        waitFor { rowText() == "Thanks!" }

        row().findViewById<View>(R.id.btnFormOpen).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("form-1")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("form-1")!!.requireView().findViewById<View>(R.id.ivClose).performClick()
        waitFor { recorded("api/v1/customEvent").isNotEmpty() }
        val event = recorded("api/v1/customEvent").first().getAsJsonObject("requestBody")
        assertEquals("WEBVIEW_CLOSE", event.getAsJsonObject("event")["subType"].asString)
        // The close event's URL keeps only the lang parameter; all the other query parameters are
        // dropped.
        assertEquals("https://forms.example.com/contact?lang=en", event.getAsJsonObject("event").getAsJsonObject("eventMetaData")["url"].asString)
        // The event ties back to the bot turn that carried the form.
        assertEquals(requestId, event.getAsJsonObject("event").getAsJsonObject("eventMetaData")["requestId"].asString)
        // After the close the row shows closedText.
        waitFor { rowText() == "Maybe later" }
    }

    @Test
    fun htmlFormSubmitReachesTheBackendWithItsStateAndHistoryRestoresIt() {
        open()
        val requestId = botSends("ncw-html", "html-1", """{"value":"<form><button data-event='SUBMIT_EVENT'>Book</button></form>"}""")
        val holder = holder<NCWChatAdapter.HtmlWebViewHolder>("html-1")
        // The bridge is handed the message the HTML page would post.
        holder.onBridgeMessage("""{"eventType":"SUBMIT_EVENT","data":{"label":"Friday 10:00",
            "text":"event://;LEARN_ATTRIBUTE_EVENT;SLOT::value=fri-10","state_update_attributes":{"status":"submitted","slot":"fri-10"}}}""")

        val sent = sent("event://;LEARN_ATTRIBUTE_EVENT;SLOT")
        assertEquals("Friday 10:00", sent.getAsJsonObject("messagePayload")["label"].asString)
        // The form state goes out as a JSON string inside the CUSTOM_ATTRIBUTES entry named
        // ncw_html_form_payload.
        val attribute = sent.getAsJsonObject("additionalAttributes").getAsJsonArray("CUSTOM_ATTRIBUTES")
            .map { it.asJsonObject }.single { it["name"].asString == "ncw_html_form_payload" }
        // Both sides are parsed, so key order and whitespace do not matter; the state goes along
        // with the request id of the bot turn.
        assertEquals(JsonParser.parseString("""{"state_update_attributes":{"status":"submitted","slot":"fri-10"},
            "ncw_html_form_request_id":"$requestId"}"""), JsonParser.parseString(attribute["value"].asString))

        scenario.close()
        // Reopening the screen reloads the conversation from the backend history.
        open()
        waitFor { activity.messageList.any { it.messageID == "html-1" } }
        val restored = activity.messageList.first { it.messageID == "html-1" }
        // The restored row's htmlState comes from the submitted status.
        assertEquals("submitted", restored.htmlState)
        assertEquals(mapOf("status" to "submitted", "slot" to "fri-10"), restored.stateUpdateAttributes)
    }

    @Test
    fun llmFormSendsEachFieldUnderItsOutputWithPartialOnesEncryptedThenTurnsReadOnly() {
        // The processor is installed just for this test and cleared in finally.
        NCWSecurityManager.securityProcessor = NCWSecurityProcessor(NCWSecurityProvider(false))
        try {
            open()
            // Two fields are defined: a required name and a card field with PARTIAL masking.
            botSends("ai.msg.domain.responses.core.Text", "llm-1", "Your details, please", """[
                {"output":"name","labels":["Name"],"required":true},
                {"output":"card","maskType":"PARTIAL","labels":["Card number"]}]""")
            val holder = holder<NCWChatAdapter.ResponseViewHolder>("llm-1")
            waitFor { holder.rvLlmFormFields.editTexts().size == 2 }
            // Values are paired with the fields in order, so the name comes first and the card
            // second.
            holder.rvLlmFormFields.editTexts().zip(listOf("Ada", "4111 1111 1111 1111")).forEach { (field, value) -> field.setText(value) }
            holder.btnLlmSubmit.performClick()

            val sent = sent("event://;LEARN_ATTRIBUTE_EVENT;")
            val text = sent.getAsJsonObject("messagePayload")["text"].asString
            // The name is sent in clear and the card as one masked-<512 hex>-masked token, each
            // keyed by its output, and every pair ends with &.
            assertTrue(text, Regex("event://;LEARN_ATTRIBUTE_EVENT;name::value=Ada&card::value=masked-[0-9a-f]{512}-masked&").matches(text))
            // The first attachment's status value marks the form as SUBMITTED.
            assertEquals("SUBMITTED", sent.getAsJsonArray("attachmentList")[0].asJsonObject
                .getAsJsonObject("values").getAsJsonArray("status")[0].asString)
            // Once submitted, both fields stay present but are disabled, and the submit button is
            // gone.
            waitFor { holder.rvLlmFormFields.editTexts().size == 2 && holder.rvLlmFormFields.editTexts().none { it.isEnabled } }
            assertEquals(View.GONE, holder.btnLlmSubmit.visibility)
        } finally {
            NCWSecurityManager.securityProcessor = null
        }
    }

    @Test
    fun llmFormRowsReboundKeepWhatWasEnteredAndAPickedDateIsSentInAsciiDigits() {
        open()
        // The second field uses the datepicker component, which opens a date dialog when its row
        // is clicked.
        botSends("ai.msg.domain.responses.core.Text", "llm-2", "When?", """[{"output":"name","labels":["Name"]},
            {"output":"day","componentName":"datepicker","labels":["Day"]}]""")
        val holder = holder<NCWChatAdapter.ResponseViewHolder>("llm-2")
        fun shown() = holder.rvLlmFormFields.editTexts().map { it.text.toString() }
        waitFor { shown().size == 2 }
        holder.rvLlmFormFields.editTexts()[0].setText("Ada")
        // The default locale is saved so the finally block can put it back for the tests that
        // follow.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar-EG")) // a locale with its own digits
        try {
            (holder.rvLlmFormFields.editTexts()[1].parent as View).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 0, 31) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The wait ends once the date field is filled.
            waitFor { shown()[1].isNotEmpty() }
        } finally {
            Locale.setDefault(locale)
        }
        holder.rvLlmFormFields.adapter!!.notifyDataSetChanged() // as when the rows are recycled
        // The wait ends once the rebound rows have been laid out again.
        waitFor { !holder.rvLlmFormFields.isLayoutRequested }
        // DatePicker months start at zero, so (2025, 0, 31) is 31 January; it must show in ASCII
        // digits even though the date was picked under ar-EG.
        assertEquals(listOf("Ada", "2025-01-31"), shown())
        holder.btnLlmSubmit.performClick()
        // Each field is sent as output::value=text followed by &.
        assertEquals("event://;LEARN_ATTRIBUTE_EVENT;name::value=Ada&day::value=2025-01-31&",
            sent("event://;LEARN_ATTRIBUTE_EVENT;name::value=Ada").getAsJsonObject("messagePayload")["text"].asString)
    }

    @Test
    fun customFormUploadOfAWrongTypeShowsTheError() {
        open()
        // The form has one file component that accepts only PDF.
        botSends("ncw-form", "custom-1", """[{"title":"Claim","components":[
            {"type":"file","label":"Receipt","output":"receipt","config":{"attachmentTypes":["PDF"]}}]}]""")
        val form = holder<NCWChatAdapter.FormViewHolder>("custom-1")
        // The wait ends once the single component row exists.
        waitFor { form.rvFormComponents.childCount == 1 }
        form.rvFormComponents.getChildAt(0).findViewById<View>(R.id.btnComponentFile).performClick()

        val picker = shadowOf(activity).nextStartedActivityForResult
        val photo = File(context.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A PNG is returned for the PDF-only field.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The error names the rejected extension, "png".
        assertEquals(context.getString(R.string.ncw_file_type_not_supported, "png"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
