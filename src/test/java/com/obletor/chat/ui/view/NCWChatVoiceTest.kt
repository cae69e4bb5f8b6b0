/*
 * The chat screen's voice (job C16) against the stand-ins, through ChatScreenTestBase: with voice on
 * in the theme, a bot reply is spoken through the backend's speech call while the footer shows it,
 * each of its sentences once and in order, the last one also without end punctuation; a bot message
 * that arrives while the reply is still read is read after it, one clip at a time.
 */
package com.obletor.chat.ui.view

import android.widget.TextView
import android.widget.ViewSwitcher
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obletor.chat.R
import com.obletor.chat.model.theme.light_theme.NCWVoiceConfig
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.ObletorSDKLogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class NCWChatVoiceTest : ChatScreenTestBase() {

    @Test
    fun botReplyIsSpokenWhileTheFooterShowsIt() {
        NCWThemeUtils.themeData = NCWThemeUtils.themeData!!.copy(
            voiceConfig = Gson().fromJson("""{"enabled":true}""", NCWVoiceConfig::class.java)
        )
        open()
        val footer = activity.findViewById<ViewSwitcher>(R.id.footerSwitcher)
        NCWLogEngine.setLogLevel(ObletorSDKLogLevel.INFO) // the player's debug log shows what it plays
        type("Hi. One two three four five six. Seven eight") // shown and read in steps of 8 words
        waitFor { footer.displayedChild == 1 && rows("BOT").lastOrNull() == "You said: Hi. One two three four five six. Seven eight" }
        assertEquals(activity.getString(R.string.ncw_voice_speaking), activity.findViewById<TextView>(R.id.tvVoiceStatus).text)
        publish(JsonParser.parseString("""{"triggerType":"RESPONSE","requestId":"r2","ownerType":"BOT","attachments":[
            {"type":"normal","attachment":{"type":"ai.msg.domain.responses.core.Text","id":"m2","text":"Nine ten eleven twelve. Thirteen"}}]}""").asJsonObject)
        waitFor { "Nine ten eleven twelve. Thirteen" in rows("BOT") }
        assertTrue("the reply is still read", played("Playback ended").size < 3)
        waitFor { footer.displayedChild == 0 }
        // The stand-in's audio is a 44-byte WAV header and 800 bytes a word: "You said: Hi.", then 6 and 2 words, then 4 and 1.
        assertEquals(listOf(3, 6, 2, 4, 1).flatMap { listOf("Starting playback: ${44 + 800 * it} bytes", "Playback ended") },
            played("Starting", "Playback ended"))
    }

    private fun played(vararg kinds: String) =
        ShadowLog.getLogsForTag("NCWAudioPlayer").map { it.msg }.filter { msg -> kinds.any { msg.startsWith(it) } }
}
