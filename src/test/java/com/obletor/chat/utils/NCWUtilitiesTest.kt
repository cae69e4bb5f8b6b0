/*
 * The rules the utilities carry for the chat: a bot reply streams in growing steps that end with
 * the whole text, an attachment of the wrong type or over the theme's limit is refused with the
 * message its caller shows, the conversation id survives in the store until it is cleared, and a
 * blank host override value leaves the earlier one in place.
 */
package com.obletor.chat.utils

import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.model.theme.light_theme.NCWHeaderConfigOverride
import com.obletor.chat.utils.local_store.NCWAppDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NCWUtilitiesTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun replyStreamsInGrowingStepsEndingWithTheWholeText() {
        val text = "one two  three\nfour five"
        assertEquals(
            listOf("one two", "one two  three\nfour", text),
            NCWMessageUtils.splitIntoChunks(text, 2)
        )
    }

    @Test
    fun attachmentOfWrongTypeOrOverTheLimitIsRefused() {
        val theme = Gson().fromJson("""{"fileSharing":{"list":["PDF"],"fileSize":0.001}}""", NCWThemeResponse::class.java)
        val small = File(context.cacheDir, "a.pdf").apply { writeBytes(ByteArray(10)) }
        val large = File(context.cacheDir, "b.pdf").apply { writeBytes(ByteArray(2000)) }
        val image = File(context.cacheDir, "c.png").apply { writeBytes(ByteArray(10)) }
        val notices = mutableListOf<String>()
        val dialogs = mutableListOf<Pair<String, String>>()
        fun validate(file: File) = FileValidationUtils.validateFile(
            file, theme, context, { title, description -> dialogs += title to description }, { notices += it }
        )

        assertTrue(validate(small))
        assertFalse(validate(image))
        assertEquals(listOf("Files of type .png can't be sent here."), notices)
        assertFalse(validate(large))
        assertEquals(listOf("File too large" to "Please choose a file of at most 0.001 MB."), dialogs)
    }

    @Test
    fun conversationIdIsKeptUntilCleared() = runBlocking {
        val store = NCWAppDataStore(context)
        store.saveConversationId("conv-1")
        assertEquals("conv-1", NCWAppDataStore(context).getConversationId())
        store.saveConversationId(null)
        assertEquals("", store.getConversationId())
    }

    @Test
    fun blankHostValueKeepsTheEarlierOne() {
        val merged = NCWHeaderConfigOverride(backgroundColor = "#111111", gradientColors = listOf("#1", "#2"))
            .merge(NCWHeaderConfigOverride(backgroundColor = "  ", gradientColors = emptyList(), tintColor = "#222222"))
        assertEquals("#111111", merged.backgroundColor)
        assertEquals(listOf("#1", "#2"), merged.gradientColors)
        assertEquals("#222222", merged.tintColor)
    }
}
