/*
 * Keeps a process-wide theme mode drawn from two sources, a configured mode and a runtime
 * override, and decides whether the SDK should render dark. Both setters skip unchanged values and
 * otherwise trigger a theme configuration refresh, so repeated identical calls cause no extra
 * refreshes. isDarkTheme first works out whether dark is wanted from the effective mode, using the
 * device night mode for AUTO. It then also requires dark input, either dark theme data in the
 * loaded theme or at least one dark host override.
 */
package com.obletor.chat.model.theme

import android.content.res.Configuration
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWThemeUtils
import com.obletor.chat.utils.logger.NCWContextProvider

/**
 * Tracks the configured [NCWThemeMode] and the runtime override, and resolves the
 * effective mode.
 */
object NCWThemeManager {

    /** The configured mode. Defaults to [NCWThemeMode.LIGHT]. */
    private var configuredMode: NCWThemeMode = NCWThemeMode.LIGHT

    /**
     * Set when the host app calls [overrideThemeMode]. Takes precedence over [configuredMode].
     */
    private var runtimeOverrideMode: NCWThemeMode? = null

    /**
     * The mode the SDK is currently behaving in. Runtime overrides win over the configured
     * default.
     */
    val effectiveMode: NCWThemeMode
        get() = runtimeOverrideMode ?: configuredMode

    /**
     * Records the configured theme mode ([NCWThemeMode.LIGHT] when `null`) and refreshes the
     * theme configuration when it changed.
     */
    fun applyConfiguredMode(mode: NCWThemeMode?) {
        val resolved = mode ?: NCWThemeMode.LIGHT
        // The early return avoids a refresh when the resolved mode is unchanged, so passing null
        // while already LIGHT does nothing.
        if (configuredMode == resolved) return

        configuredMode = resolved
        NCWThemeUtils.refreshThemeConfiguration()
    }

    /**
     * Runtime override of the effective theme mode. Pass `null` to clear the override and fall
     * back to [configuredMode]. Refreshes the theme configuration when the override changed.
     */
    fun overrideThemeMode(mode: NCWThemeMode?) {
        // Setting null when no override is present also returns early, so clearing twice refreshes
        // only once.
        if (runtimeOverrideMode == mode) return

        runtimeOverrideMode = mode
        NCWThemeUtils.refreshThemeConfiguration()
    }

    /**
     * Returns `true` when the SDK should resolve to its dark-theme data for the current
     * effective mode.
     *
     * * `LIGHT` → always `false`.
     * * `DARK` → true only if dark-theme data or a dark host override is available.
     * * `AUTO` → follows the device's UI mode AND the same availability check.
     */
    fun isDarkTheme(): Boolean {
        // LIGHT returns straight out of the function, so only DARK and AUTO reach the availability
        // check below.
        val wantsDark = when (effectiveMode) {
            NCWThemeMode.LIGHT -> return false
            NCWThemeMode.DARK -> true
            NCWThemeMode.AUTO -> {
                // Without an application context, AUTO cannot read the UI mode and resolves to
                // light.
                val context = NCWContextProvider.getAppContextOrNull() ?: return false
                // The mask keeps only the night bits of uiMode, so a value that combines night-yes
                // with a UI type bit still compares equal to UI_MODE_NIGHT_YES.
                val nightMode = context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
                nightMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
        if (!wantsDark) return false
        // Wanting dark is not enough: with no dark theme data and no dark host override, light is
        // kept.
        return isDarkThemeDataAvailable() || isDarkHostOverrideAvailable()
    }

    /**
     * Returns `true` when the loaded theme data carries a non-null `darkTheme` payload.
     */
    private fun isDarkThemeDataAvailable(): Boolean {
        return NCWThemeUtils.themeData?.mobileConfig?.darkTheme != null
    }

    /**
     * Returns `true` when the host app has provided any non-null dark host UI override
     * sub-config.
     */
    private fun isDarkHostOverrideAvailable(): Boolean {
        val dark = NCWChatSdk.hostUIOverridesConfigurationDark
        return dark.botConfig != null ||
            dark.headerConfig != null ||
            dark.footerConfig != null ||
            dark.userConfig != null ||
            dark.bubbleConfig != null ||
            dark.chatWindowConfig != null ||
            dark.otherConfig != null ||
            dark.termsConfig != null ||
            dark.alertConfig != null
    }

    /**
     * Re-applies the theme configuration when the effective mode is [NCWThemeMode.AUTO].
     */
    internal fun onSystemThemeChanged() {
        // Under LIGHT or DARK the device theme has no effect, so no refresh is needed.
        if (effectiveMode != NCWThemeMode.AUTO) return
        NCWThemeUtils.refreshThemeConfiguration()
    }

    /**
     * Clears runtime override and restores default state.
     */
    internal fun reset() {
        // Unlike the setters, reset changes state without refreshing the theme configuration.
        configuredMode = NCWThemeMode.LIGHT
        runtimeOverrideMode = null
    }
}
