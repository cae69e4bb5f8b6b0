/*
 * The chat screen's voice (job C16) against the stand-ins, through ChatScreenTestBase: with voice on
 * in the theme, a bot reply is spoken through the backend's speech call while the footer shows it,
 * each of its sentences once and in order, the last one also without end punctuation.
 */
package com.obletor.chat.ui.view

import android.widget.TextView
import android.widget.ViewSwitcher
import com.google.gson.Gson
import com.obletor.chat.R
import com.obletor.chat.model.theme.light_theme.NCWVoiceConfig
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWLogEngine
import com.obletor.chat.utils.logger.ObletorSDKLogLevel
import org.junit.Assert.assertEquals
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
        waitFor { footer.displayedChild == 1 }
        assertEquals(activity.getString(R.string.ncw_voice_speaking), activity.findViewById<TextView>(R.id.tvVoiceStatus).text)
        waitFor { footer.displayedChild == 0 }
        // The stand-in's audio is a 44-byte WAV header and 800 bytes a word: "You said: Hi.", then 6 and 2 words.
        assertEquals(listOf(3, 6, 2).map { "Starting playback: ${44 + 800 * it} bytes" },
            ShadowLog.getLogsForTag("NCWAudioPlayer").map { it.msg }.filter { it.startsWith("Starting") })
    }
}
