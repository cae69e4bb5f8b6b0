/*
 * The chat screen (jobs C1-C5) against the stand-ins, through ChatScreenTestBase: it opens themed,
 * sends and shows both sides once, sends each card number as one whole encrypted token, grows an
 * answer streamed in chunks in its row, pages older messages in and reconnects after a lost
 * connection.
 */
package com.obletor.chat.ui.view

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.awsiot.NCWAwsIotManager
import com.obletor.chat.data.repository.NCWChatRepository
import com.obletor.chat.model.messages.NCWMessagePayload
import com.obletor.chat.model.messages.NCWWebhookPayload
import com.obletor.chat.model.messages.NCWWebhookRequestBody
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.security.NCWSecurityManager
import com.obletor.chat.utils.security.NCWSecurityProcessor
import com.obletor.chat.utils.security.NCWSecurityProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test opens the screen on the stored conversation, acts on it and then waits for rows,
 * history entries or events to settle.
 */
class NCWChatActivityTest : ChatScreenTestBase() {

    @Test
    fun screenOpensThemedOnTheStoredConversationAndConnects() {
        open()
        assertEquals("Assistant", activity.findViewById<TextView>(R.id.headerTextView).text)
        // 0xFF0099CC is larger than Int.MAX_VALUE, so Kotlin reads it as a Long; toInt() keeps the
        // same 32 ARGB bits as a negative Int, which is the form ColorDrawable.color returns.
        assertEquals(0xFF0099CC.toInt(), (activity.findViewById<View>(R.id.headerContainer).background as ColorDrawable).color)
        assertEquals("Powered by Obletor", activity.findViewById<TextView>(R.id.tvBrandName).text)
        // chat_opened is checked only after the wait for mqtt_connected, so it has to be logged by
        // the time the connection is up.
        waitFor { events.any { "mqtt_connected" in it } }
        assertTrue(events.any { "chat_opened" in it && conversationId in it })
    }

    @Test
    fun typedMessageIsSentShownAndItsReplyShownOnceEvenWhenDeliveredTwice() {
        open()
        // The whitespace-only input must add no row: the next assertion expects exactly one USER
        // row.
        type("   ")
        val text = "please tell me about the opening hours of the shop today"
        type(text)
        assertEquals(listOf(text), rows("USER"))
        val reply = "You said: $text"
        waitFor { rows("BOT") == listOf(reply) && !activity.isLoaderActive }
        // User turns carry no attachment text (an empty array gives null from firstOrNull), so the
        // elvis falls back to requestPayload.messagePayload.text. The history must hold exactly
        // the user's text and then the reply, in that order.
        assertEquals(listOf(text, reply), backend.history[conversationId]!!.map {
            it["attachments"].asJsonArray.firstOrNull()?.asJsonObject?.getAsJsonObject("attachment")?.get("text")?.asString
                ?: it.getAsJsonObject("requestPayload").getAsJsonObject("messagePayload")["text"].asString
        })

        val answer = backend.history[conversationId]!!.last()
        // Republishing the last bot turn unchanged is the duplicate delivery; the check at the end
        // of this test shows it adds no second row.
        publish(answer)
        // deepCopy keeps the stored history entry untouched. The new requestId and attachment id
        // make this a distinct turn.
        val next = answer.deepCopy().apply {
            addProperty("requestId", UUID.randomUUID().toString())
            getAsJsonArray("attachments")[0].asJsonObject.getAsJsonObject("attachment").apply {
                addProperty("id", "next"); addProperty("text", "Anything else?")
            }
        }
        publish(next)
        // Two BOT rows means the duplicate was dropped and the new turn was added.
        waitFor { rows("BOT").size == 2 }
        assertEquals(listOf(reply, "Anything else?"), rows("BOT"))

        // A second message, once the first reply's typing row is long gone, is answered too.
        val replied = System.currentTimeMillis()
        // This is a wall-clock wait of just over 3.5 seconds.
        waitFor { System.currentTimeMillis() - replied > 3500 }
        type("and tomorrow?")
        waitFor { rows("BOT") == listOf(reply, "Anything else?", "You said: and tomorrow?") && !activity.isLoaderActive }
    }

    @Test
    fun cardNumbersInATypedMessageAreEachSentAsOneWholeToken() {
        // The theme is copied with masking switched on, and the processor is installed just for
        // this test and cleared again in finally.
        NCWThemeUtils.themeData = NCWThemeUtils.themeData!!.copy(isSensitiveDataMaskingEnabled = true)
        NCWSecurityManager.securityProcessor = NCWSecurityProcessor(NCWSecurityProvider(true))
        try {
            open()
            // Two digit runs are sent, 15 and 16 digits long.
            type("old card 111111111111111, new card 4111111111111111")
            waitFor { backend.history[conversationId]?.isNotEmpty() == true }
            val sent = backend.history[conversationId]!!.first().getAsJsonObject("requestPayload")
                .getAsJsonObject("messagePayload")["text"].asString
            // A token is the literal prefix, exactly 512 lowercase hex characters, then the
            // suffix.
            val token = "text-masked-[0-9a-f]{512}-masked-text"
            // matches() needs the whole string to fit, so a number that was split into pieces or
            // left partly in clear text would fail. The sent text is used as the failure message.
            assertTrue(sent, Regex("old card ($token), new card ($token)").matches(sent))
        } finally {
            NCWSecurityManager.securityProcessor = null
        }
    }

    @Test
    fun answerStreamedInChunksGrowsInOneRowAndALateChunkIsDropped() {
        open()
        // Every chunk shares this requestId and the message id built from it, so all of them
        // belong to one row.
        val requestId = UUID.randomUUID().toString()
        // A chunk's text is the whole answer so far; the last chunk is marked SUCCESS and
        // aggregated.
        fun chunk(index: Int, text: String, status: String = "IN_PROGRESS", aggregated: Boolean = false) = JsonParser.parseString(
            """{"triggerType":"RESPONSE","requestId":"$requestId","ownerType":"BOT","requestPayload":{"messagePayload":
            {"messageId":"m-$requestId"}},"customPayload":{"CHUNK_INDEX":$index,"CHUNK_STATUS":"$status",
            "IS_CHUNK_AGGREGATED_RESPONSE":$aggregated},"attachments":[{"type":"normal","attachment":
            {"type":"ai.msg.domain.responses.core.Text","id":"a-$requestId","text":"$text"}}]}"""
        ).asJsonObject
        val whole = "The shop opens at nine today."
        // Each distinct text of the newest BOT row is recorded as it is seen while polling.
        val shown = mutableListOf<String?>()
        publish(chunk(0, "The shop"))
        publish(chunk(1, "The shop opens"))
        publish(chunk(2, "The shop opens at nine"))
        publish(chunk(1, "The shop opens")) // after a later chunk
        // The final chunk reuses index 2, but it is SUCCESS and aggregated and carries the whole
        // answer.
        publish(chunk(2, whole, "SUCCESS", aggregated = true))
        waitFor {
            rows("BOT").lastOrNull().let { if (it != shown.lastOrNull()) shown += it }
            rows("BOT") == listOf(whole)
        }
        // "The shop opens" appears only once, so the stale chunk at index 1 never shrank the row.
        assertEquals(listOf("The shop", "The shop opens", "The shop opens at nine", whole), shown)
    }

    @Test
    fun olderMessagesPageInAtTheTop() {
        // Twelve user messages are sent before the screen opens. Each one gets an echoed reply,
        // which makes 24 history entries.
        val repository = NCWChatRepository(context)
        runBlocking {
            for (i in 1..12) repository.sendMessage(NCWWebhookPayload("bot-1", true,
                NCWWebhookRequestBody(conversationId, NCWMessagePayload("m$i", "message $i", "message $i", 0L))))
        }
        open()
        // The first page holds 20 of the 24 entries, so the oldest four (message 1, its reply,
        // message 2, its reply) are left out and the list starts at "message 3".
        waitFor { activity.messageList.size == 20 }
        assertEquals("message 3", activity.messageList.first().message)

        // A large upward scroll reaches the top and triggers loading of the older page.
        activity.findViewById<RecyclerView>(R.id.chatRecyclerView).scrollBy(0, -100_000)
        waitFor { activity.messageList.size == 24 && !activity.isLoadingMore }
        // The older page is put in front, in history order.
        assertEquals(listOf("message 1", "You said: message 1", "message 2"), activity.messageList.take(3).map { it.message })
    }

    @Test
    fun lostConnectionIsShownAndComesBack() {
        open()
        // The !! fails if no MQTT client was created by open().
        NCWAwsIotManager.mqtt5Client!!.stop()
        waitFor { header().text == activity.getString(R.string.ncw_connection_lost) }

        // Moving back to STARTED pauses the activity, and RESUMED runs its resume path again,
        // where the connection is expected to come back.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { header().text == activity.getString(R.string.ncw_connected) }
        type("are you still there")
        // An echoed reply shows messages flow again after the reconnect.
        waitFor { rows("BOT") == listOf("You said: are you still there") }
    }
}
