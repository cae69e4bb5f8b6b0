/*
 * The host's entry (jobs H1-H5, H7, H10) against the backend stand-in: initialize, then launch from a
 * host activity, anonymously or with a JWT, through the alert and terms gates; end the conversation.
 */
package com.obletor.chat.ui.init

import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obletor.chat.R
import com.obletor.chat.model.theme.NCWAlertItem
import com.obletor.chat.model.theme.NCWAlertSchedule
import com.obletor.chat.model.theme.NCWAlertsConfig
import com.obletor.chat.model.theme.NCWTermItem
import com.obletor.chat.model.theme.NCWTermsConfig
import com.obletor.chat.stubs.FakeAndroidKeyStore
import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.view.NCWChatActivity
import com.obletor.chat.ui.view.NCWChatAdapter
import com.obletor.chat.ui.view.deliverLateMqttReports
import com.obletor.chat.ui.view.resetViewModelFactory
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.ncw_interface.NCWLaunchCallback
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Robolectric supplies the Application, the started-activity record and the main looper that these
 * tests drive.
 */
@RunWith(RobolectricTestRunner::class)
class NCWChatSdkTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Collects every event the SDK reports through onEvent.
     */
    private val events = mutableListOf<String>()
    /**
     * Collects every message passed to the launch callback's onError.
     */
    private val errors = mutableListOf<String>()
    private val callback = object : NCWLaunchCallback {
        override fun onError(message: String) { errors += message }
    }
    /**
     * Replaced when a test restores the host, so code should reach it only through host.
     */
    private lateinit var hostController: ActivityController<AppCompatActivity>
    /**
     * A getter, so it always returns the current controller's activity after a restore.
     */
    private val host get() = hostController.get()

    @Before
    fun setUp() {
        // Setup order: keystore, then a fresh view-model factory, then a cleared stored
        // conversation, and only then initialize and start a host.
        FakeAndroidKeyStore.install()
        resetViewModelFactory()
        NCWThemeUtils.setConversationID(context, null)
        initialize()
        startHost(null)
    }

    /** A host activity; from [saved] state it gets back the sheets its fragment manager kept, as after a restore. */
    private fun startHost(saved: Bundle?) {
        // The theme is set before setup runs onCreate, so the host and the sheets it shows use the
        // SDK's theme.
        hostController = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_NCWChat) }.let { if (saved == null) it.setup() else it.setup(saved) }
    }

    private fun restoreHost() {
        // Pauses, stops, saves and destroys the host. The bundle keeps the fragment manager's
        // state, so the sheets come back in the new host.
        val saved = Bundle().also { hostController.pause().stop().saveInstanceState(it).destroy() }
        startHost(saved)
        // One second of looper time lets the restored fragments be created and act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The colour a sheet's description draws its one link in. */
    private fun linkColor(tag: String, description: Int): Int {
        val text = sheet(tag)!!.dialog!!.findViewById<TextView>(description).text as Spanned
        // single() also asserts that the description holds exactly one link.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        // The span writes its colour into a fresh paint, and that colour is what gets returned.
        return TextPaint().also { link.updateDrawState(it) }.color
    }

    private fun initialize(parameters: Map<String, String>? = null) {
        // Cleared first so the wait below only sees this call's initialise event.
        events.clear()
        NCWChatSdk.initialize(context, "bot-1", backend.baseUrl, customParameters = parameters, onEvent = { events += it })
        // Initialisation reports through onEvent; the tests wait for it before launching.
        waitFor { events.any { "chat_sdk_initialised" in it } }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Fails after 20 seconds. Each round advances the looper by 100 ms and sleeps 20 ms of
        // real time so network threads can progress.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one start, and it
     * is null when none is left.
     */
    private fun startedChat() = shadowOf(context).nextStartedActivity?.component?.className == NCWChatActivity::class.java.name

    /**
     * Null when no fragment has this tag, as after a re-created sheet closes.
     */
    private fun sheet(tag: String) = host.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun jwt(claims: String) = listOf("""{"alg":"none"}""", claims)
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"

    @Test
    fun anonymousLaunchOpensTheChatWhichReportsChatOpened() {
        // No JWT is passed, so the launch is anonymous.
        NCWChatSdk.launch(host, callback = callback)
        waitFor { startedChat() }
        val conversationId = runBlocking { NCWThemeUtils.getConversationID(context) }!!
        // The test starts the chat activity itself, because the launch only records the intent.
        val chat = ActivityScenario.launch(NCWChatActivity::class.java)
        // The chat_opened event must carry the conversation ID stored by the launch.
        waitFor { events.any { "chat_opened" in it && conversationId in it } }
        chat.close()
        // Collects the closed chat's MQTT reports now, so they do not reach the next test.
        deliverLateMqttReports()
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun jwtLaunchOpensWithAGoodTokenAndAReportsARefusedOne() {
        NCWChatSdk.launch(host, jwt("""{"sub":"user-7"}"""), callback)
        waitFor { startedChat() }
        // A good token is stored exactly as it was passed.
        assertEquals(jwt("""{"sub":"user-7"}"""), NCWThemeUtils.getJwtToken())

        // A malformed token reports an error, clears the stored token and starts nothing.
        NCWChatSdk.launch(host, "not-a-token", callback)
        waitFor { errors.isNotEmpty() }
        assertNull(NCWThemeUtils.getJwtToken())
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun anActiveTermIsAskedFirstDenyStopsAndAcceptIsSentAndShown() {
        // Adds one active term whose link colour is the three-digit "#0a0".
        NCWThemeUtils.themeData = NCWThemeUtils.themeData!!.copy(
            termsConfig = NCWTermsConfig(listOf(NCWTermItem(isActive = true, title = "Our terms",
                details = """Read <a href="https://terms.example.com" style="color:#0a0">them</a>""")))
        )
        // A three-digit link colour is drawn; a sheet the fragment manager re-creates has lost its answers and closes.
        NCWChatSdk.launch(host, callback = callback)
        waitFor { sheet("NCWTerms")?.dialog?.isShowing == true }
        // "#0a0" expands to 00AA00 and is drawn opaque, which gives 0xFF00AA00.
        assertEquals(0xFF00AA00.toInt(), linkColor("NCWTerms", R.id.tvTermsDescription))
        restoreHost()
        assertNull(sheet("NCWTerms"))

        // Each answer is a fresh launch that clicks the button in the shown sheet and then runs
        // two seconds of looper time.
        fun answer(button: Int) {
            NCWChatSdk.launch(host, callback = callback)
            waitFor { sheet("NCWTerms")?.dialog?.isShowing == true }
            sheet("NCWTerms")!!.dialog!!.findViewById<android.view.View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // Denying starts no chat.
        answer(R.id.btnDeny)
        assertNull(shadowOf(context).nextStartedActivity)

        answer(R.id.btnConfirm)
        waitFor { startedChat() }
        val conversationId = runBlocking { NCWThemeUtils.getConversationID(context) }!!
        val chat = ActivityScenario.launch(NCWChatActivity::class.java)
        // The termsEvent request bodies that the backend recorded.
        fun termsEvents() = backend.recorded.filter { it.first == "api/v1/termsEvent" }.map { it.second }
        waitFor { termsEvents().isNotEmpty() }
        // Accepting sends exactly one terms event, and it carries the launched conversation.
        assertEquals(conversationId, termsEvents().single()["requestBody"].asJsonObject["conversationId"].asString)
        chat.onActivity {
            // The acceptance is shown as a pill in the first row.
            val pill = it.chatRecyclerView.findViewHolderForAdapterPosition(0) as NCWChatAdapter.PillViewHolder
            assertEquals("Accepted: Our terms", pill.tvMessage.text.toString())
        }
        chat.close()
        deliverLateMqttReports()
    }

    @Test
    fun anActiveHighPriorityAlertBlocksTheLaunch() {
        NCWThemeUtils.themeData = NCWThemeUtils.themeData!!.copy(
            alertsConfig = NCWAlertsConfig(highPriorityAlerts = listOf(NCWAlertItem(title = "Down for maintenance",
                details = """See <a href="https://status.example.com" style="color:#f00">status</a>""")))
        )
        NCWChatSdk.launch(host, callback = callback)
        waitFor { sheet("NCWHighAlert")?.dialog?.isShowing == true }
        // Two more seconds pass so that any late start of the chat would be caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(context).nextStartedActivity)
        // "#f00" expands to FF0000 and is drawn opaque, which gives 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), linkColor("NCWHighAlert", R.id.tvAlertDescription))
        // Re-created by the fragment manager, it has lost its alert and closes.
        restoreHost()
        assertNull(sheet("NCWHighAlert"))
    }

    @Test
    fun aTimedMediumAlertClosesItselfWhileTheHostIsStopped() {
        // An enabled schedule with duration 5, whose window runs from 0 to Long.MAX_VALUE / 2 so
        // that the current time falls inside it.
        val schedule = NCWAlertSchedule(true, alertDuration = 5, startEndDateTime = listOf(0, Long.MAX_VALUE / 2))
        NCWThemeUtils.themeData = NCWThemeUtils.themeData!!.copy(
            alertsConfig = NCWAlertsConfig(mediumPriorityAlerts = listOf(NCWAlertItem(title = "Slow replies today", schedule = schedule)))
        )
        NCWChatSdk.launch(host, callback = callback)
        waitFor { sheet("NCWMediumAlert")?.dialog?.isShowing == true }
        // The host is stopped before the six seconds of looper time pass, so the sheet must close
        // itself while the host is stopped.
        hostController.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(sheet("NCWMediumAlert"))
        // The flag belongs to the SDK object and so outlives the test; resetting it keeps it from
        // reaching later tests.
        NCWChatSdk.resetMediumPriorityAlertFlag()
    }

    @Test
    fun endConversationEndsItAtTheBackendAndTheNextLaunchStartsANewOne() {
        NCWChatSdk.launch(host, jwt("""{"sub":"user-7"}"""), callback)
        waitFor { startedChat() }
        val ended = runBlocking { NCWThemeUtils.getConversationID(context) }!!
        // Gives the device a known ANDROID_ID so the end request can be searched for it.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "3f9a61c2d0b4e857")
        NCWChatSdk.endConversation(context)
        // Waits for an endChat body that names CHAT_END and the ended conversation.
        waitFor { backend.recorded.any { it.first == "api/v1/endChat" && it.second.toString().let { "CHAT_END" in it && ended in it } } }
        // The end carries this device's own id, not one that every device of its build shares.
        assertTrue(backend.recorded.any { it.first == "api/v1/endChat" && "3f9a61c2d0b4e857" in it.second.toString() })
        // Ending the conversation also clears the stored JWT.
        waitFor { NCWThemeUtils.getJwtToken() == null }

        NCWChatSdk.launch(host, jwt("""{"sub":"user-7"}"""), callback)
        waitFor { startedChat() }
        // The same user launching again must get a different conversation.
        assertNotEquals(ended, runBlocking { NCWThemeUtils.getConversationID(context) })
    }

    @Test
    fun changedSettingsClearTheStoredConversation() {
        NCWThemeUtils.setConversationID(context, "kept")
        // Initialising again with the same settings, here no custom parameters, keeps the stored
        // conversation.
        initialize()
        assertEquals("kept", runBlocking { NCWThemeUtils.getConversationID(context) })
        // Changed custom parameters clear the stored conversation.
        initialize(mapOf("plan" to "gold"))
        assertNull(runBlocking { NCWThemeUtils.getConversationID(context) })
    }

    companion object {
        /**
         * One backend is started when the companion object loads and is shared by every test in
         * the class.
         */
        private val backend = NCWBackendStandIn().start()
    }
}
