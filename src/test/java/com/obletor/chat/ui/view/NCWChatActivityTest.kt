/*
 * The chat screen against the stand-ins: the backend in process and the MQTT broker (CI starts it;
 * `bash stubs/mqtt-broker.sh start`). Each test opens the screen on a stored conversation, as the
 * launch flow leaves it, and waits for it to connect over MQTT.
 */
package com.obletor.chat.ui.view

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obletor.chat.R
import com.obletor.chat.awsiot.NCWAwsIotManager
import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.NCWGetConversationPayload
import com.obletor.chat.model.base_response.NCWState
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.messages.NCWWebhookRequestBody
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.stubs.FakeAndroidKeyStore
import com.obletor.chat.stubs.NCWBackendStandIn
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWEventReporter
import com.obletor.chat.utils.NCWThemeUtils
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NCWChatActivityTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val events = mutableListOf<String>()
    private lateinit var conversationId: String
    private lateinit var scenario: ActivityScenario<NCWChatActivity>
    private lateinit var activity: NCWChatActivity

    @Before
    fun setUp() {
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
    fun tearDown() = scenario.close()

    private fun open() {
        scenario = ActivityScenario.launch(NCWChatActivity::class.java)
        scenario.onActivity { activity = it }
        waitFor { header().text == activity.getString(R.string.ncw_connected) }
    }

    /** Runs the main looper (its clock keeping pace) until [condition] holds. */
    private fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun header() = activity.findViewById<TextView>(R.id.connectionHeader)
    private fun rows(sender: String) = activity.messageList.filter { it.sender == sender }.map { it.message }

    private fun type(text: String) {
        activity.findViewById<EditText>(R.id.messageInputField).setText(text)
        activity.findViewById<View>(R.id.sendMessageIcon).performClick()
    }

    private fun publish(turn: JsonObject) {
        val mqtt = ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", "1883", "-V", "mqttv5", "-q", "1",
            "-t", conversationId, "-m", Gson().toJson(turn)).start()
        assertEquals(0, mqtt.waitFor())
    }

    @Test
    fun screenOpensThemedOnTheStoredConversationAndConnects() {
        open()
        assertEquals("Assistant", activity.findViewById<TextView>(R.id.headerTextView).text)
        assertEquals(0xFF0099CC.toInt(), (activity.findViewById<View>(R.id.headerContainer).background as ColorDrawable).color)
        assertEquals("Powered by Obletor", activity.findViewById<TextView>(R.id.tvBrandName).text)
        waitFor { events.any { "mqtt_connected" in it } }
        assertTrue(events.any { "chat_opened" in it && conversationId in it })
    }

    @Test
    fun typedMessageIsSentShownAndItsReplyShownOnceEvenWhenDeliveredTwice() {
        open()
        type("   ")
        val text = "please tell me about the opening hours of the shop today"
        type(text)
        assertEquals(listOf(text), rows("USER"))
        val reply = "You said: $text"
        waitFor { rows("BOT") == listOf(reply) && !activity.isLoaderActive }
        assertEquals(listOf(text, reply), backend.history[conversationId]!!.map {
            it["attachments"].asJsonArray.firstOrNull()?.asJsonObject?.getAsJsonObject("attachment")?.get("text")?.asString
                ?: it.getAsJsonObject("requestPayload").getAsJsonObject("messagePayload")["text"].asString
        })

        val answer = backend.history[conversationId]!!.last()
        publish(answer)
        val next = answer.deepCopy().apply {
            addProperty("requestId", UUID.randomUUID().toString())
            getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("attachment").apply {
                addProperty("id", "next"); addProperty("text", "Anything else?")
            }
        }
        publish(next)
        waitFor { rows("BOT").size == 2 }
        assertEquals(listOf(reply, "Anything else?"), rows("BOT"))
    }

    @Test
    fun olderMessagesPageInAtTheTop() {
        val repository = NCWChatRepository(context)
        runBlocking {
            for (i in 1..12) repository.sendMessage(NCWWebhookPayload("bot-1", true,
                NCWWebhookRequestBody(conversationId, NCWMessagePayload("m$i", "message $i", "message $i", 0L))))
        }
        open()
        waitFor { activity.messageList.size == 20 }
        assertEquals("message 3", activity.messageList.first().message)

        activity.findViewById<RecyclerView>(R.id.chatRecyclerView).scrollBy(0, -100_000)
        waitFor { activity.messageList.size == 24 && !activity.isLoadingMore }
        assertEquals(listOf("message 1", "You said: message 1", "message 2"), activity.messageList.take(3).map { it.message })
    }

    @Test
    fun lostConnectionIsShownAndComesBack() {
        open()
        NCWAwsIotManager.mqtt5Client!!.stop()
        waitFor { header().text == activity.getString(R.string.ncw_connection_lost) }

        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { header().text == activity.getString(R.string.ncw_connected) }
        type("are you still there")
        waitFor { rows("BOT") == listOf("You said: are you still there") }
    }

    companion object {
        private val backend = NCWBackendStandIn().start()

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
