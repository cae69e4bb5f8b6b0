/*
 * Around the chat (jobs C11-C14, H6) against the stand-ins, through ChatScreenTestBase: the idle
 * survey and the idle timeout, the back-press popup, minimize and resume, an in-chat alert and the
 * device heartbeat. Reconnecting after a dropped connection is in NCWChatActivityTest.
 */
package com.obletor.chat.ui.view

import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Each test sets the theme or other static SDK state before calling open(), then drives the screen
 * and waits on what the backend recorded, on logged events or on the latest dialog.
 */
class NCWAroundChatTest : ChatScreenTestBase() {

    /**
     * The heartbeat test sets the device token on the static NCWThemeUtils, so it is cleared after
     * every test to keep it out of the next one.
     */
    @After
    fun resetAroundChat() {
        NCWThemeUtils.setDeviceToken(null)
    }

    @Test
    fun idleSurveyIsSubmittedThenTheIdleTimeoutDialogEndsTheChat() {
        // The two idle steps below add up to 200 seconds: the survey dialog is expected after the
        // first 120 and the timeout dialog after the further 80.
        theme { getAsJsonObject("endChat").addProperty("idleTimeout", 200_000) }
        open()
        // The clock is moved on only once the view model holds the survey rules, so the idle time
        // is counted from a point where the survey can be shown.
        waitFor { activity.chatViewModel._surveyRuleResponse.value != null }
        idle(seconds = 120)
        // The cast fails the test if the newest dialog is not an AppCompat AlertDialog.
        val survey = ShadowDialog.getLatestDialog() as AlertDialog
        // The first EditText found anywhere in the dialog's view tree takes the answer; the !!
        // fails the test if the survey has no text field.
        survey.find(EditText::class.java)!!.setText("More answers")
        survey.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This passes only when a submitSurvey call's body holds both the typed answer and this
        // conversation's id.
        waitFor { recorded("api/v1/submitSurvey") { "More answers" in it && conversationId in it } }

        idle(seconds = 80)
        val timeout = ShadowDialog.getLatestDialog() as AlertDialog
        // message() reads the dialog's standard message view.
        assertEquals("Your session has expired due to inactivity.", timeout.message())
        timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // SESSION_EXPIRE is the end reason for the timeout path; the back-press test below expects
        // CHAT_END instead.
        waitFor { recorded("api/v1/endChat") { "SESSION_EXPIRE" in it && conversationId in it } }
        waitFor { activity.isFinishing }
    }

    @Test
    fun backPressWithThePopupEnabledAsksAndEndingTheChatReachesTheBackend() {
        // Each getAsJsonObject throws if theme.json lacks that object, so the test fails at setup
        // rather than in the screen.
        theme { getAsJsonObject("mobileConfig").getAsJsonObject("headerConfig").addProperty("isBackPressPopupEnabled", true) }
        open()
        // Going through the dispatcher runs the activity's registered back callbacks, just as a
        // real back press would.
        activity.onBackPressedDispatcher.onBackPressed()
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to end the chat?", popup.message())
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { recorded("api/v1/endChat") { "CHAT_END" in it && conversationId in it } }
        waitFor { activity.isFinishing }
    }

    @Test
    fun minimizeHidesTheChatAndResumeReopensTheSameConversation() {
        NCWContextProvider.init(context)
        open()
        type("remember me")
        // The echoed reply gives the conversation content that has to come back after the resume.
        waitFor { rows("BOT") == listOf("You said: remember me") }

        activity.findViewById<View>(R.id.ivMinimize).performClick()
        waitFor { activity.isFinishing }
        // The minimized activity is destroyed before the stored dismiss mode is read.
        scenario.close()
        // getDismissMode suspends, so runBlocking is needed to read it from this plain test
        // thread.
        assertEquals("HIDE", runBlocking { NCWAppDataStore(context).getDismissMode() })

        NCWChatSdk.resumeChat()
        // One second of main-looper time lets the work posted by resumeChat run.
        idle(seconds = 1)
        val started = shadowOf(context as Application)
        // nextStartedActivity is polled until it returns null, and last() keeps the newest started
        // intent; last() throws if no activity was started at all.
        val reopened = generateSequence { started.nextStartedActivity }.last()
        assertEquals(NCWChatActivity::class.java.name, reopened.component!!.className)
        // The screen is relaunched from that exact intent, and activity is rebound so the checks
        // below read the reopened screen.
        scenario = ActivityScenario.launch(reopened)
        scenario.onActivity { activity = it }
        waitFor { rows("BOT") == listOf("You said: remember me") }
        // The reopened screen must be on the same conversation id as before the minimize.
        assertEquals(conversationId, activity.conversationID)
    }

    @Test
    fun anAlertDueNowShowsOverTheChatAndReturnLaterClosesIt() {
        theme {
            // The alert waits for the user to dismiss it, and its start-end window is set so that
            // it is already due when the test runs.
            add("alertsConfig", JsonParser.parseString("""{"highPriorityAlerts": [{"title": "Maintenance",
                "details": "We are back soon.", "schedule": {"isEnabled": true, "durationType": "untilUserDismiss",
                "startEndDateTime": [0, 4102444800000]}}]}"""))
        }
        open()
        // The wait ends only when the fragment exists and its view has been created, since
        // requireView below would throw before that.
        waitFor { activity.supportFragmentManager.findFragmentByTag("NCWHighAlertInChat")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("NCWHighAlertInChat")!!.requireView()
        assertEquals("Maintenance", sheet.findViewById<TextView>(R.id.tvAlertTitle).text.toString())
        sheet.findViewById<View>(R.id.btnCancel).performClick()
        // Pressing cancel must log a resume_later_confirmed event carrying this conversation's id.
        waitFor { events.any { "resume_later_confirmed" in it && conversationId in it } }
        waitFor { activity.isFinishing }
    }

    @Test
    fun theHeartbeatReportsTheDeviceActiveToTheBackend() {
        theme { getAsJsonObject("pushNotification").addProperty("enabled", true) }
        // The token is cleared again in resetAroundChat.
        NCWThemeUtils.setDeviceToken("push-token-1")
        open()
        // Bodies are matched as raw JSON text, so "active" is searched for with its quotes to hit
        // the quoted status value.
        waitFor { recorded("api/v1/updateDeviceStatus") { "push-token-1" in it && "\"active\"" in it && "bot-1" in it } }
    }

    /** The shipped theme, changed by [edit]; set before the screen opens. */
    private fun theme(edit: JsonObject.() -> Unit) {
        // The !! fails setup if the resource is missing from the test classpath.
        val json = JsonParser.parseString(javaClass.getResource("/backend-data/theme.json")!!.readText()).asJsonObject
        // edit changes the parsed tree in place before Gson maps it onto the static themeData;
        // this replaces the theme for every later reader.
        NCWThemeUtils.themeData = Gson().fromJson(json.apply(edit), NCWThemeResponse::class.java)
        // The derived theme settings are refreshed from the new themeData.
        NCWThemeUtils.refreshThemeConfiguration()
    }

    /** Moves the main looper's clock on, running the timers due. */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each record pairs a path with a body; the body is compared as its string form, so checks are
     * substring matches on the JSON text.
     */
    private fun recorded(path: String, body: (String) -> Boolean) =
        backend.recorded.any { it.first == path && body(it.second.toString()) }

    /**
     * This throws if the dialog has no standard message view.
     */
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * The search starts from the window's decor view; the !! requires the dialog to have a window.
     */
    private fun <T : View> Dialog.find(type: Class<T>): T? = window!!.decorView.find(type)

    /**
     * This is a depth-first search in preorder: a matching view returns itself, otherwise the
     * children are searched in order and the first hit is returned. A non-matching leaf gives
     * null.
     */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }
}
