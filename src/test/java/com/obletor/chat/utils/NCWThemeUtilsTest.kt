/*
 * NCWThemeUtils' rules for the chat screen: each area's config takes the host's values over the
 * server's over the defaults, dark only when the mode asks for it and dark data exists, and the
 * conversation id is readable without suspending once saved, until it is cleared.
 * (Kept out of src/test/java until NCWChatSdk exists: NCWThemeUtils can't compile without it.)
 */
package com.obletor.chat.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.obletor.chat.model.theme.NCWHostUIOverridesConfiguration
import com.obletor.chat.model.theme.NCWThemeManager
import com.obletor.chat.model.theme.NCWThemeMode
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.model.theme.light_theme.NCWFooterConfigOverride
import com.obletor.chat.ui.init.NCWChatSdk
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * NCWThemeUtils, NCWThemeManager and NCWChatSdk's host overrides are process-wide objects, so
 * every change a test makes to them has to be undone after it.
 */
@RunWith(RobolectricTestRunner::class)
class NCWThemeUtilsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun reset() {
        // Clearing the mode override, the theme data and the host footer override stops dark mode
        // and host values from reaching later tests.
        NCWThemeManager.reset()
        NCWThemeUtils.themeData = null
        NCWChatSdk.hostUIOverridesConfiguration.footerConfig = null
    }

    private fun theme(json: String) = Gson().fromJson(json, NCWThemeResponse::class.java)

    @Test
    fun hostWinsOverServerOverDefaultsAndDarkNeedsModeAndData() {
        // The server sets the footer's background and tint for light mode, and only the background
        // for dark mode.
        NCWThemeUtils.themeData = theme(
            """{"mobileConfig":{"footerConfig":{"backgroundColor":"#111111","tintColor":"#222222"},
                "darkTheme":{"footerConfig":{"backgroundColor":"#333333"}}}}"""
        )
        // The host overrides only the tint, so each footer field ends up with its own source.
        NCWChatSdk.hostUIOverridesConfiguration.footerConfig = NCWFooterConfigOverride(tintColor = "#444444")
        NCWThemeUtils.refreshThemeConfiguration()
        with(NCWThemeUtils.configurations.footer) {
            // Background comes from the server, tint from the host, and the input box from the
            // default, because neither the server nor the host sets it.
            assertEquals("#111111", backgroundColor)
            assertEquals("#444444", tintColor)
            assertEquals("#FAFAFA", inputBoxBackgroundColor)
        }
        assertEquals("#000000", NCWThemeUtils.configurations.user.textColor)

        // No refresh follows, yet the values change; in dark mode the host's tint no longer
        // applies, and the tint falls back to the dark default.
        NCWThemeManager.overrideThemeMode(NCWThemeMode.DARK)
        with(NCWThemeUtils.configurations.footer) {
            assertEquals("#333333", backgroundColor)
            assertEquals("#FFFFFF", tintColor)
            assertEquals("#1F1F1F", inputBoxBackgroundColor)
        }
        assertEquals("#FFFFFF", NCWThemeUtils.configurations.user.textColor)

        // With the mode still DARK but no dark data, the light default input colour comes back, so
        // dark needs both the mode and the data.
        NCWThemeUtils.themeData = theme("{}")
        NCWThemeUtils.refreshThemeConfiguration()
        assertEquals("#FAFAFA", NCWThemeUtils.configurations.footer.inputBoxBackgroundColor)
    }

    @Test
    fun conversationIdIsSavedPeekedAndCleared() = runBlocking {
        NCWThemeUtils.setConversationID(context, "conv-1")
        assertEquals("conv-1", NCWThemeUtils.peekConversationID())
        assertEquals("conv-1", NCWThemeUtils.getConversationID(context))

        // Saving null clears both the peeked value and the stored one.
        NCWThemeUtils.setConversationID(context, null)
        assertNull(NCWThemeUtils.peekConversationID())
        assertNull(NCWThemeUtils.getConversationID(context))
    }
}
