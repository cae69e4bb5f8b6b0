/*
 * The chat screen's voice (job C16) against the stand-ins, through ChatScreenTestBase: with voice on
 * in the theme, a bot reply is spoken through the backend's speech call while the footer shows it.
 */
package com.obletor.chat.ui.view

import android.widget.TextView
import android.widget.ViewSwitcher
import com.google.gson.Gson
import com.obletor.chat.R
import com.obletor.chat.model.theme.light_theme.NCWVoiceConfig
import com.obletor.chat.utils.NCWThemeUtils
import org.junit.Assert.assertEquals
import org.junit.Test

class NCWChatVoiceTest : ChatScreenTestBase() {

    @Test
    fun botReplyIsSpokenWhileTheFooterShowsIt() {
        NCWThemeUtils.themeData = NCWThemeUtils.themeData!!.copy(
            voiceConfig = Gson().fromJson("""{"enabled":true}""", NCWVoiceConfig::class.java)
        )
        open()
        val footer = activity.findViewById<ViewSwitcher>(R.id.footerSwitcher)
        type("please read this aloud.") // the engine speaks a sentence once it ends
        waitFor { footer.displayedChild == 1 }
        assertEquals(activity.getString(R.string.ncw_voice_speaking), activity.findViewById<TextView>(R.id.tvVoiceStatus).text)
        waitFor { footer.displayedChild == 0 }
    }
}
