/*
 * Rich bot messages and feedback (jobs C6, C9) against the stand-ins, through ChatScreenTestBase: bot
 * turns of each kind are published to the conversation's topic and their taps checked: a quick reply
 * and a carousel button send their payloads, an image opens full screen, a source opens its link, and
 * a thumbs-down reaches the backend once while only one review control shows for the request. The
 * host hears of the user's actions (job H7): the quick menu, links from text and buttons, the dialer.
 */
package com.obletor.chat.ui.view

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.model.MessageType
import com.obletor.chat.utils.NCWAdaptiveImageView
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Each test opens the screen, publishes a bot turn built with turn and attachment, waits until its
 * views are shown, taps them, and then checks one of four things: the rows that appear, the
 * activity that was started, what the backend recorded, or the events the host received.
 */
class NCWRichMessagesTest : ChatScreenTestBase() {

    @Test
    fun quickReplyTapSendsItsPayloadUnderItsTitleAndTheOptionsGo() {
        open()
        // The quick reply options sit inside the text attachment's quickReply object, and each
        // option's title differs from its payload so the test can tell which one was sent.
        publish(turn(attachment(MessageType.TEXT, """"text":"What would you like?","quickReply":{"options":[
            {"title":"Opening hours","payload":"OPENING_HOURS"},{"title":"Prices","payload":"PRICES"}]}""")))
        waitFor { button("Opening hours") != null }
        button("Opening hours")!!.performClick()

        // The bot row echoes the payload, while the user row checked next holds the title, so the
        // tap sends one value and shows the other.
        waitFor { rows("BOT").lastOrNull() == "You said: OPENING_HOURS" }
        assertEquals(listOf("Opening hours"), rows("USER"))
        // Prices was never tapped, so its disappearance shows that one choice removes the whole
        // option set, not only the tapped option.
        waitFor { button("Prices") == null }
    }

    @Test
    fun carouselButtonSendsItsPayload() {
        open()
        // Plan B has no text field, so its card must render from its title and buttons alone;
        // tapping its button, not Plan A's, shows that the payload comes from the tapped card.
        publish(turn(attachment(MessageType.CAROUSEL, """"elements":[
            {"title":"Plan A","text":"Basic","buttons":[{"title":"Choose A","payload":"PLAN_A"}]},
            {"title":"Plan B","buttons":[{"title":"Choose B","payload":"PLAN_B"}]}]""")))
        waitFor { button("Choose B") != null }
        button("Choose B")!!.performClick()

        waitFor { rows("BOT").lastOrNull() == "You said: PLAN_B" }
        assertEquals(listOf("Choose B"), rows("USER"))
    }

    @Test
    fun imageMessageShowsAndOpensFullScreen() {
        open()
        val url = "${backend.baseUrl}files/picture.png"
        publish(turn(attachment(MessageType.IMAGE, """"largeImageUrl":"$url"""")))
        waitFor { views<NCWAdaptiveImageView>(R.id.ivMedia).isNotEmpty() }
        val image = views<NCWAdaptiveImageView>(R.id.ivMedia).single()
        // The image view holds its URL as its tag, which ties the shown view to this message's
        // largeImageUrl.
        assertEquals(url, image.tag)

        image.performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity returns the next recorded one, which here comes from this click.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NCWFullScreenMediaActivity::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("media_url"))
        assertEquals("image", intent.getStringExtra("media_type"))
    }

    @Test
    fun sourceTapOpensItsLink() {
        open()
        // Two sources are shown, and only the first is tapped, so the intent below must carry that
        // title's own URL.
        publish(turn(attachment(MessageType.MULTISOURCE, """"text":"From our help pages","multipleSourceDetails":[
            {"title":"Returns","url":"https://help.example/returns"},{"title":"Shipping","url":"https://help.example/shipping"}]""")))
        waitFor { views<TextView>(R.id.tvTitle).any { it.text == "Returns" } }
        views<TextView>(R.id.tvTitle).first { it.text == "Returns" }.performClick()

        val intent = shadowOf(activity).nextStartedActivity
        // An ACTION_VIEW intent with the URL as its data hands the link to whatever app can open
        // it, not to a screen inside the chat.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://help.example/returns", intent.dataString)
    }

    @Test
    fun thumbsDownReachesTheBackendOnceAndTheReviewControlHides() {
        open()
        val requestId = UUID.randomUUID().toString()
        // Both answers share one requestId and both ask for review, which is the case where only
        // one control may show.
        publish(turn(
            attachment(MessageType.TEXT, """"text":"First part","isReviewEnabled":true"""),
            attachment(MessageType.TEXT, """"text":"Second part","isReviewEnabled":true"""),
            requestId = requestId
        ))
        // One review control per request: on its last answer.
        waitFor { rows("BOT") == listOf("First part", "Second part") && reviewControls().size == 1 }
        // The flag is cleared on the earlier answer in the activity's message list itself, not
        // just hidden in its row.
        assertEquals(listOf("Second part"), activity.messageList.filter { it.isReviewEnabled }.map { it.message })

        // Child 1 of the rating list is the thumbs-down; child 0 is the thumbs-up, which the
        // host-event test below relies on.
        val thumbsDown = reviewControls().single().getChildAt(1)
        thumbsDown.performClick()
        // A second tap before the control hides must not produce a second feedback post.
        thumbsDown.performClick()
        // Posts are matched by path and by this request's id appearing in the body, so feedback
        // for other requests is not counted.
        fun feedback() = backend.recorded.filter { it.first == "api/v1/feedback" && requestId in it.second.toString() }.map { it.second }
        waitFor { reviewControls().isEmpty() && feedback().isNotEmpty() }
        val feedback = feedback()
        assertEquals(1, feedback.size)
        assertEquals(requestId, feedback[0]["requestId"].asString)
        assertEquals("NEGATIVE", feedback[0]["feedback"].asString)
    }

    @Test
    fun theHostHearsOfTheUsersActionsInOrder() {
        open()
        activity.findViewById<View>(R.id.ivMenuOption).performClick()
        ShadowDialog.getLatestDialog().dismiss()
        publish(turn(
            attachment(MessageType.CAROUSEL, """"elements":[{"title":"Contact","buttons":[
                {"title":"Website","url":"https://help.example/contact"},{"title":"Call us","url":"tel:+441234"}]}]"""),
            attachment(MessageType.TEXT, """"text":"See <a href='https://help.example/faq'>the FAQ</a>","isReviewEnabled":true""")
        ))
        waitFor { button("Call us") != null && reviewControls().size == 1 }
        val text = views<TextView>(R.id.tvMessage).single { it.text.startsWith("See") }
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).single().onClick(text)
        button("Website")!!.performClick()
        button("Call us")!!.performClick()
        reviewControls().single().getChildAt(0).performClick()

        // chat_opened and mqtt_connected come from opening the screen, so they are dropped to
        // leave only the user's actions, in the order they were made.
        val heard = events.map { JSONObject(it) }.filter { it["event_type"] !in setOf("chat_opened", "mqtt_connected") }
        assertEquals(listOf("quick_menu_opened", "url_launched_inline", "url_launched_button", "redirect_to_dialer", "thumbs_up_clicked"),
            heard.map { it["event_type"] })
        val data = heard.map { it.getJSONObject("event_data") }
        // opt returns null for a missing key, so the quick menu, dialer and thumbs-up events must
        // carry no url at all.
        assertEquals(listOf(null, "https://help.example/faq", "https://help.example/contact", null, null), data.map { it.opt("url") })
        // The tel: scheme is removed, leaving just the number.
        assertEquals("+441234", data[3]["phone_number"])
        assertTrue(data.all { it["conversation_id"] == conversationId })
    }

    /**
     * Builds one normal attachment with a fresh random id; fields is spliced in raw, so it must
     * hold valid JSON members without surrounding braces.
     */
    private fun attachment(type: MessageType, fields: String) =
        """{"type":"normal","attachment":{"type":"${type.typeName}","id":"${UUID.randomUUID()}",$fields}}"""

    /**
     * joinToString's default comma separator makes a valid JSON array, and the random default
     * requestId makes each turn its own request unless one is given.
     */
    private fun turn(vararg attachments: String, requestId: String = UUID.randomUUID().toString()): JsonObject =
        JsonParser.parseString(
            """{"triggerType":"RESPONSE","requestId":"$requestId","ownerType":"BOT","attachments":[${attachments.joinToString()}]}"""
        ).asJsonObject

    /** The shown views of the chat list with [id]. */
    private fun <T : View> views(id: Int): List<T> {
        // Walks the whole subtree under the chat list and keeps only views that are shown, so
        // hidden rows, such as removed quick replies, are not found.
        val found = mutableListOf<T>()
        fun walk(view: View) {
            // Only the id is checked before the cast, so a wrong T fails later, when the caller
            // uses the element.
            @Suppress("UNCHECKED_CAST")
            if (view.id == id && view.isShown) found += view as T
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.findViewById(R.id.chatRecyclerView))
        return found
    }

    /** The shown card button or quick reply labelled [label]. */
    private fun button(label: String) =
        views<View>(R.id.constRow).firstOrNull { it.findViewById<TextView>(R.id.btnCoursel).text == label }

    /**
     * A message that shows rating controls has one rvRating list, so counting these lists counts
     * the visible review controls.
     */
    private fun reviewControls() = views<RecyclerView>(R.id.rvRating)
}
