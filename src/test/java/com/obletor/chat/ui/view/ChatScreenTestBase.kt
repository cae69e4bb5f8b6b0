/*
 * What the chat screen's tests share: the backend stand-in in process and the MQTT broker (CI starts
 * it; `bash stubs/mqtt-broker.sh start`). Each test opens the screen on a stored conversation, as the
 * launch flow leaves it, waits for it to connect over MQTT, types into it and publishes bot turns.
 */
package com.obletor.chat.ui.view

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obletor.chat.R
import com.obletor.chat.awsiot.NCWAwsIotManager
import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.stubs.FakeAndroidKeyStore
import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWContextProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class ChatScreenTestBase {


    protected val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    protected val events = mutableListOf<String>()
    protected lateinit var conversationId: String
    protected lateinit var scenario: ActivityScenario<NCWChatActivity>
    protected lateinit var activity: NCWChatActivity

    @Before
    fun setUp() {
        resetViewModelFactory()
        resetPostedStatus()
        NCWContextProvider.init(context)
        FakeAndroidKeyStore.install()
        NCWChatSdk.baseUrl = backend.baseUrl
        NCWChatSdk.botRefId = "bot-1"
        NCWThemeUtils.themeData = Gson().fromJson(
            javaClass.getResource("/backend-data/theme.json")!!.readText(), NCWThemeResponse::class.java
        )
        NCWThemeUtils.refreshThemeConfiguration()
        NCWEventReporter.setEventCallback { events += it }
        conversationId = runBlocking {
            (NCWChatRepository(context).getConversationId(NCWGetConversationPayload("bot-1"), false)
                as NCWState.Success).data.conversationID!!
        }
        NCWThemeUtils.setConversationID(context, conversationId)
    }

    @After
    fun tearDown() {
        scenario.close()
        deliverLateMqttReports()
    }

    protected fun open() {
        scenario = ActivityScenario.launch(NCWChatActivity::class.java)
        scenario.onActivity { activity = it }
        waitFor { header().text == activity.getString(R.string.ncw_connected) }
    }

    /** Runs the main looper (its clock keeping pace) until [condition] holds. */
    protected fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    protected fun header() = activity.findViewById<TextView>(R.id.connectionHeader)
    protected fun rows(sender: String) = activity.messageList.filter { it.sender == sender }.map { it.message }

    protected fun type(text: String) {
        activity.findViewById<EditText>(R.id.messageInputField).setText(text)
        activity.findViewById<View>(R.id.sendMessageIcon).performClick()
    }

    protected fun publish(turn: JsonObject) {
        val mqtt = ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", "1883", "-V", "mqttv5", "-q", "1",
            "-t", conversationId, "-m", Gson().toJson(turn)).start()
        assertEquals(0, mqtt.waitFor())
    }

    protected val backend get() = sharedBackend

    /** The bodies the backend recorded at [path] for this test's conversation. */
    protected fun recorded(path: String) =
        backend.recorded.filter { it.first == path && conversationId in it.second.toString() }.map { it.second }

    private companion object {
        val sharedBackend = NCWBackendStandIn().start()
    }
}

/**
 * The view models' factory is process-wide and keeps the first test's Application, whose files the
 * later tests' encrypted stores can't read: each test that opens the chat starts with a new one (and
 * sets this test's Application on NCWContextProvider, as a host's initialize does).
 */
internal fun resetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/**
 * A closed chat's MQTT client reports its disconnection and stop a moment later, from its own
 * threads: wait for them and deliver them now, not onto the next test's connection.
 */
internal fun deliverLateMqttReports() {
    val end = System.currentTimeMillis() + 3000
    while (!NCWAwsIotManager.wasAbruptDisconnect && System.currentTimeMillis() < end) Thread.sleep(20)
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Robolectric drops the main looper's messages when a test ends, and with them a status the MQTT
 * client posted just then; the process-wide LiveData would wait for that post forever and take no
 * later one, so each screen test clears that wait.
 */
internal fun resetPostedStatus() {
    val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
    val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
    pending.set(NCWAwsIotManager.connectionStatusLiveData, notSet)
    pending.set(NCWAwsIotManager.connectionWasAbruptDisconnectLiveData, notSet)
}
