/*
 * The chat screen's attachments, settings sheet, transcript and host events (jobs C8, C10, C15, C17,
 * H8) against the stand-ins, through ChatScreenTestBase: a picked image is checked, uploaded and
 * sent, so is a camera photo, an oversize file is refused, a restart moves to a new conversation, a
 * language switch shows its strings in the end-chat popup, the transcript link comes back, and
 * reauthorization goes to the host and back.
 */
package com.obletor.chat.ui.view

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.model.MessageType
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.events.ObletorEventType
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Several tests here change static auth state or drive system intents and dialogs through
 * Robolectric shadows before checking the backend's records.
 */
class NCWChatAttachmentsSettingsTest : ChatScreenTestBase() {

    /**
     * The reauthorization test leaves a JWT and the triggeredByAuth flag in the static
     * NCWThemeUtils, so both are reset after every test.
     */
    @After
    fun resetAuth() {
        NCWThemeUtils.setJwtToken(null)
        NCWThemeUtils.triggeredByAuth = false
    }

    /** Picks [file] through the attach menu's [option] (0 camera, 1 gallery, 2 files). */
    private fun pick(option: Int, file: File) {
        activity.findViewById<View>(R.id.ivAttach).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
        // This is the intent the screen started for a result; .intent throws if nothing was
        // started.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The picked file comes back as the result's data Uri.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The settings sheet is found by its fragment tag once its view exists; its root view is
     * returned for the button lookups.
     */
    private fun openSettings(): View {
        activity.findViewById<View>(R.id.ivMenu).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("SurveyOptionsBottomSheet")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("SurveyOptionsBottomSheet")!!.requireView()
    }

    @Test
    fun pickedImageIsCheckedUploadedAndSent() {
        open()
        // it.toByte() wraps above 127 (index 200 gives -56), so the 3000 bytes are not all alike
        // and a changed upload would show.
        val bytes = ByteArray(3000) { it.toByte() }
        pick(1, File(context.filesDir, "photo.jpg").apply { writeBytes(bytes) })

        waitFor { activity.messageList.any { it.type == MessageType.IMAGE } }
        val row = activity.messageList.single { it.type == MessageType.IMAGE }
        // The !! fails if the row has not been laid out in the RecyclerView.
        val shown = activity.chatRecyclerView.findViewHolderForAdapterPosition(activity.messageList.indexOf(row))!!
        assertEquals(View.VISIBLE, shown.itemView.findViewById<View>(R.id.ivImage).visibility)
        // Reading the uploaded file back through its URL has to give exactly the picked bytes.
        assertEquals(bytes.toList(), URL(row.imagePayloadUrl).readBytes().toList())
        // The bot echoes the row's title, so the send has completed.
        waitFor { rows("BOT") == listOf("You said: ${row.title}") }
        // The first history entry is the user turn that carries the attachment.
        val sent = backend.history[conversationId]!!.first().getAsJsonObject("requestPayload")
            .getAsJsonArray("attachmentList")[0].asJsonObject
        assertEquals(row.imagePayloadUrl, sent["largeImageUrl"].asString)
        assertEquals(MessageType.IMAGE.typeName, sent["type"].asString)
    }

    @Test
    fun cameraPhotoIsUploadedAndSent() {
        open()
        // A camera permission request that is cancelled comes back empty and opens no camera.
        activity.findViewById<View>(R.id.ivAttach).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The request code is taken from the last permission request, and the empty arrays are
        // what a cancelled request delivers.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        // The check is on the platform AlertDialog class, not the AppCompat attach menu; that is
        // the kind of dialog the granted path shows next.
        assertFalse(ShadowDialog.getLatestDialog() is android.app.AlertDialog)
        // Granting CAMERA on the application shadow makes the next permission check pass.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.ivAttach).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // The camera app writes the photo where the chat asks, through the SDK's file provider.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = ByteArray(3000) { it.toByte() }
        // The photo is written through the content resolver to the EXTRA_OUTPUT Uri the screen
        // gave the camera; both !! fail if the extra or the stream is missing.
        context.contentResolver.openOutputStream(request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo) }
        // The result has no data intent, so the screen has to take the photo from the output Uri
        // it asked for.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)

        waitFor { activity.messageList.any { it.type == MessageType.IMAGE } }
        val row = activity.messageList.single { it.type == MessageType.IMAGE }
        assertEquals(photo.toList(), URL(row.imagePayloadUrl).readBytes().toList())
        waitFor { rows("BOT") == listOf("You said: ${row.title}") }
    }

    @Test
    fun oversizeFileShowsTheLimitPopupAndIsNotSent() {
        open()
        // 11 * 1024 * 1024 is 11,534,336 bytes, which is over the 10 MB limit named in the popup.
        pick(2, File(context.filesDir, "big.pdf").apply { writeBytes(ByteArray(11 * 1024 * 1024)) })

        // The ?. chain keeps polling while no dialog or title exists yet.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "File too large" }
        assertEquals("Please choose a file of at most 10 MB.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // A refused file must leave no USER row.
        assertEquals(emptyList<String>(), rows("USER"))
    }

    @Test
    fun restartEndsTheConversationAndTheChatGoesOnInANewOne() {
        open()
        type("first")
        // The reply and the loader are waited out first, so the restart happens on a settled
        // conversation.
        waitFor { rows("BOT") == listOf("You said: first") && !activity.isLoaderActive }

        openSettings().findViewById<View>(R.id.tvRestartChat).performClick()
        waitFor { activity.conversationID != conversationId }
        // single() fails unless exactly one restartChat call was recorded, and it must name the
        // old conversation.
        assertEquals(conversationId, recorded("api/v1/restartChat").single()["requestBody"].asJsonObject["conversationId"].asString)
        // The restart clears the bot rows from the screen.
        assertEquals(emptyList<String>(), rows("BOT"))

        type("second")
        waitFor { rows("BOT") == listOf("You said: second") }
        // The new conversation holds only "second" and its echo; "first" stays with the old id.
        assertEquals(2, backend.history[activity.conversationID]!!.size)
    }

    @Test
    fun switchingLanguageShowsItsStrings() {
        open()
        openSettings().findViewById<View>(R.id.tvChangeLanguage).performClick()
        // This is the Material bottom sheet container of the newest dialog, or null while there is
        // none.
        fun sheet() = ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)
        waitFor { sheet() != null }
        val list = sheet()!!.getChildAt(0) as RecyclerView
        // The row at position 1 is the one picked; the check below expects it to select "es".
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        // The strings are checked only after the language fetch has succeeded.
        waitFor { activity.chatViewModel._getLanguage.value is NCWState.Success }
        // The expected text is read from the same resource the backend answers with, so the two
        // cannot drift apart.
        val spanish = JsonParser.parseString(javaClass.getResource("/backend-data/language-es.json")!!.readText()).asJsonObject
        assertEquals("es", activity.themeData?.multilingual?.selectedCode)
        // The end-chat popup must now show the Spanish endChatQuery.
        activity.backClicked()
        assertEquals(spanish["endChat"].asJsonObject["endChatQuery"].asString,
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun transcriptLinkComesBackAndTheEmailIsAsked() {
        open()
        // This opens the end-chat popup, presses its neutral button and returns the transcript
        // dialog once it replaces the popup. It is called once for each path.
        fun transcriptOptions(): AlertDialog {
            activity.backClicked()
            val endChat = ShadowDialog.getLatestDialog() as AlertDialog
            endChat.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            waitFor { ShadowDialog.getLatestDialog() != endChat }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        transcriptOptions().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The link is the backend base URL, then "transcripts/", then the conversation id.
        assertEquals("${backend.baseUrl}transcripts/$conversationId", shadowOf(activity).nextStartedActivity.dataString)

        val byEmail = transcriptOptions()
        (byEmail.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("user@example.com")
        byEmail.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { recorded("api/v1/sendTranscript").isNotEmpty() }
        // The single sendTranscript call must carry the typed email.
        assertEquals("user@example.com", recorded("api/v1/sendTranscript").single()["email"].asString)
    }

    @Test
    fun reauthorizationRequestReachesTheHostAndItsAnswerTheBackend() {
        open()
        // A bot EVENT turn asks for reauthorization; the wait below checks that it reaches the
        // host as a logged event.
        publish(JsonParser.parseString("""{"triggerType":"EVENT","requestId":"r1","ownerType":"BOT",
            "eventObject":{"eventType":"REAUTHORIZATION_REQUEST"}}""").asJsonObject)
        waitFor { events.any { "reauthorization_request" in it && conversationId in it } }

        // A reauthorization success without a JWT entry must throw.
        assertThrows(Exception::class.java) { NCWChatSdk.sendEvent(ObletorEventType.REAUTHORIZATION_SUCCESS, emptyMap()) }
        // A CUSTOM event named chat_opened, a name the screen logs itself, must throw as well.
        assertThrows(Exception::class.java) {
            NCWChatSdk.sendEvent(ObletorEventType.CUSTOM, mapOf(NCWChatSdk.EVENT_NAME to "chat_opened"))
        }
        NCWChatSdk.sendEvent(ObletorEventType.REAUTHORIZATION_SUCCESS, mapOf(NCWChatSdk.EVENT_JWT_TOKEN to "new.jwt.token"))
        NCWChatSdk.sendEvent(ObletorEventType.CUSTOM, mapOf(NCWChatSdk.EVENT_NAME to "order_placed", "orderId" to "42"))

        waitFor { recorded("api/v1/reauthorizationEvent").isNotEmpty() && recorded("api/v1/customEvent").isNotEmpty() }
        val reauth = recorded("api/v1/reauthorizationEvent").single()["requestBody"].asJsonObject
        assertEquals(conversationId, reauth["conversationId"].asString)
        assertEquals("REAUTHORIZATION_SUCCESS", reauth["event"].asJsonObject["subType"].asString)
        // The new JWT is stored in NCWThemeUtils as well as sent.
        assertEquals("new.jwt.token", NCWThemeUtils.getJwtToken())
        val custom = recorded("api/v1/customEvent").single()["requestBody"].asJsonObject["event"].asJsonObject
        assertEquals("order_placed", custom["subType"].asString)
        // Entries besides EVENT_NAME arrive in eventMetaData, with the name itself as subType.
        assertEquals("42", custom["eventMetaData"].asJsonObject["orderId"].asString)
    }
}
