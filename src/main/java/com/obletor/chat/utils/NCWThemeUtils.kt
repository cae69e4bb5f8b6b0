/*
 * Process-wide chat state and theming. It holds the server theme, the host's session data (JWT,
 * sign-in details, push token, a search query carried into the chat) and the conversation and
 * external ids, which live in NCWAppDataStore with an in-memory copy for non-suspend readers.
 * refreshThemeConfiguration builds each area's config from the defaults, the server theme and the
 * host overrides, light or dark as NCWThemeManager decides; the stylers apply those configs to
 * the views they are given.
 */
package com.obletor.chat.utils

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.obletor.chat.model.theme.NCWInitialMenuConfiguration
import com.obletor.chat.model.theme.NCWThemeManager
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.model.theme.light_theme.NCWAlertThemeConfig
import com.obletor.chat.model.theme.light_theme.NCWBotConfig
import com.obletor.chat.model.theme.light_theme.NCWBubbleConfig
import com.obletor.chat.model.theme.light_theme.NCWChatWindowConfig
import com.obletor.chat.model.theme.light_theme.NCWFooterConfig
import com.obletor.chat.model.theme.light_theme.NCWHeaderConfig
import com.obletor.chat.model.theme.light_theme.NCWOtherConfig
import com.obletor.chat.model.theme.light_theme.NCWTermsThemeConfig
import com.obletor.chat.model.theme.light_theme.NCWUserConfig
import com.obletor.chat.survey.NCWSignInUserDetails
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider
import com.obletor.chat.utils.logger.NCWLogEngine

object NCWThemeUtils {

    /** The server theme, as NCWChatSdk fetched it. */
    var themeData: NCWThemeResponse? = null

    var signInUserDetails: NCWSignInUserDetails? = null
    var lastSentMessageId: String? = null
    var triggeredByAuth: Boolean = false
    var isFromSearch: Boolean? = null
    var query: String? = null

    private var jwtToken: String? = null
    private var deviceToken: String? = null
    private var conversationId: String? = null
    private var externalId: String? = null

    fun getJwtToken(): String? = jwtToken

    fun setJwtToken(token: String?) {
        jwtToken = token
    }

    fun getDeviceToken(): String? = deviceToken

    internal fun setDeviceToken(token: String?) {
        deviceToken = token
    }

    /** The host app's version name, or null before the SDK has a context. */
    fun getClientAppVersion(): String? {
        val context = NCWContextProvider.getAppContextOrNull() ?: return null
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    /** The stored conversation id, or null when none is stored. */
    suspend fun getConversationID(context: Context): String? {
        conversationId = NCWAppDataStore(context).getConversationId().ifEmpty { null }
        return conversationId
    }

    /** Stores the id (null or empty clears it); blocks until it is written. */
    fun setConversationID(context: Context, id: String?) {
        conversationId = id?.ifEmpty { null }
        NCWAppDataStore(context).saveConversationId(id)
    }

    fun peekConversationID(): String? = conversationId

    suspend fun getExternalId(context: Context): String? {
        externalId = NCWAppDataStore(context).getExternalId().ifEmpty { null }
        return externalId
    }

    fun setExternalId(context: Context, id: String?) {
        externalId = id?.ifEmpty { null }
        NCWAppDataStore(context).saveExternalId(id)
    }

    fun peekExternalId(): String? = externalId

    /** A host's initial menu replaces the server's; without one the server's stays. */
    fun applyInitialMenuOverride(override: NCWInitialMenuConfiguration?) {
        if (override != null) themeData?.initialMenuConfiguration = override
    }

    /** Every area's config as refreshThemeConfiguration last built it. */
    internal class Configurations(
        val header: NCWHeaderConfig,
        val footer: NCWFooterConfig,
        val bot: NCWBotConfig,
        val user: NCWUserConfig,
        val bubble: NCWBubbleConfig,
        val chatWindow: NCWChatWindowConfig,
        val other: NCWOtherConfig,
        val terms: NCWTermsThemeConfig,
        val alert: NCWAlertThemeConfig
    )

    private var lastConfigurations: Configurations? = null

    /** The configs in force; built on first use when nothing has refreshed them yet. */
    internal val configurations: Configurations
        get() = lastConfigurations ?: buildConfigurations()

    private val gson = Gson()

    /**
     * Rebuilds every area's config: the server's values for the current mode win over the
     * defaults, and the host's overrides for that mode win over both. Dark is used only when
     * NCWThemeManager says so.
     */
    fun refreshThemeConfiguration() {
        buildConfigurations()
    }

    private fun buildConfigurations(): Configurations {
        val isDark = NCWThemeManager.isDarkTheme()
        val server = themeData?.mobileConfig?.let { if (isDark) it.darkTheme else it }
        val host = if (isDark) NCWChatSdk.hostUIOverridesConfigurationDark else NCWChatSdk.hostUIOverridesConfiguration
        return Configurations(
            header = fromServer(server?.headerConfig, NCWHeaderConfig.default()).mergeWith(host.headerConfig),
            footer = fromServer(server?.footerConfig, NCWFooterConfig.default()).mergeWith(host.footerConfig),
            bot = fromServer(server?.botConfig, NCWBotConfig.default()).mergeWith(host.botConfig),
            user = fromServer(server?.userConfig, NCWUserConfig.default()).mergeWith(host.userConfig),
            bubble = fromServer(server?.bubbleConfig, NCWBubbleConfig.default()).mergeWith(host.bubbleConfig),
            chatWindow = fromServer(server?.chatWindowConfig, NCWChatWindowConfig.default()).mergeWith(host.chatWindowConfig),
            other = fromServer(server?.otherConfig, NCWOtherConfig.default()).mergeWith(host.otherConfig),
            terms = fromServer(server?.termsConfig, NCWTermsThemeConfig.default()).mergeWith(host.termsConfig),
            alert = fromServer(server?.alertConfig, NCWAlertThemeConfig.default()).mergeWith(host.alertConfig)
        ).also { lastConfigurations = it }
    }

    /** Builds the server's config now, so the fields it leaves out take the current defaults. */
    private inline fun <reified T : NCWServerFallbackMergeable<T>> fromServer(json: JsonObject?, default: T): T {
        val server = try {
            json?.let { gson.fromJson(it, T::class.java) }
        } catch (e: JsonParseException) {
            NCWLogEngine.logError("Unreadable ${T::class.java.simpleName} in the theme", e, tag = "NCWThemeUtils")
            null
        }
        return (server ?: default).mergeFallback(default)
    }

    /** Parses a colour string; a missing or unparsable one gives black instead of throwing. */
    fun parseColor(color: String?): Int {
        return try {
            Color.parseColor(color?.trim())
        } catch (e: Exception) {
            NCWLogEngine.logError("Invalid colour: $color", tag = "NCWThemeUtils")
            Color.BLACK
        }
    }

    fun configureHeader(
        headerContainer: ConstraintLayout,
        ivMenu: ImageView,
        closeIcon: ImageView,
        headerTextView: TextView,
        window: Window,
        rootView: View,
        activity: Activity,
        progressBar: ProgressBar,
        logoIcon: ImageView,
        ivMinimize: ImageView,
        headerContent: LinearLayout
    ) {
        val header = configurations.header
        val gradientColors = header.gradientColors.orEmpty()
        val statusBarColor = if (header.resolvedIsGradientApplied && gradientColors.size >= 2) {
            val orientation = GradientDrawable.Orientation.entries
                .getOrElse(header.resolvedGradientDirection) { GradientDrawable.Orientation.LEFT_RIGHT }
            headerContainer.background =
                GradientDrawable(orientation, gradientColors.map { parseColor(it) }.toIntArray())
            parseColor(gradientColors.first())
        } else {
            parseColor(header.backgroundColor).also { headerContainer.background = ColorDrawable(it) }
        }
        window.statusBarColor = statusBarColor
        WindowInsetsControllerCompat(window, rootView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(statusBarColor) > 0.5

        val tint = parseColor(header.tintColor)
        val iconBackground = ColorStateList.valueOf(parseColor(header.iconBackgroundColor))
        headerTextView.setTextColor(tint)
        listOf(ivMenu, closeIcon, ivMinimize).forEach { icon ->
            icon.setColorFilter(tint)
            icon.backgroundTintList = iconBackground
        }
        progressBar.indeterminateTintList = ColorStateList.valueOf(tint)
        ivMinimize.visibility = if (header.resolvedEnableCrossMinimizeButtons) View.VISIBLE else View.GONE

        val logo = header.logoImage.presentOrNull()
        if (logo != null) {
            logoIcon.visibility = View.VISIBLE
            Glide.with(activity).load(logo).into(logoIcon)
        } else {
            logoIcon.visibility = View.GONE
        }
    }

    fun configureFooter(
        footerContainer: ConstraintLayout,
        footerSwitcher: ViewSwitcher,
        messageInputField: EditText,
        sendMessageIcon: ImageView,
        tvBrandName: TextView
    ) {
        val footer = configurations.footer
        footerContainer.setBackgroundColor(parseColor(footer.backgroundColor))
        footerSwitcher.visibility = if (footer.resolvedIsFooterHidden) View.GONE else View.VISIBLE
        messageInputField.setTextColor(parseColor(footer.inputBoxTextColor))
        messageInputField.setHintTextColor(parseColor(footer.inputBoxPlaceholderColor))
        sendMessageIcon.setColorFilter(parseColor(footer.sendButtonColor))
        sendMessageIcon.backgroundTintList = ColorStateList.valueOf(parseColor(footer.sendButtonBackgroundColor))
    }

    fun applyInputBoxStyling(cardView: CardView, footer: NCWFooterConfig) {
        cardView.setCardBackgroundColor(parseColor(footer.inputBoxBackgroundColor))
        cardView.radius = footer.resolvedInputBoxCornerRadius
        (cardView as? MaterialCardView)?.strokeColor = parseColor(footer.inputBoxBorderColor)
    }

    fun applyVoiceFooterStyling(container: ConstraintLayout, tvVoiceStatus: TextView, footer: NCWFooterConfig) {
        container.setBackgroundColor(parseColor(footer.voiceTypingIndicatorBackgroundColor))
        tvVoiceStatus.setTextColor(parseColor(footer.voiceTypingIndicatorTextColor))
    }

    /** Styles the date pill above the messages. */
    fun applyOtherStyling(tvToday: TextView, tvTodayCard: CardView, other: NCWOtherConfig) {
        tvToday.setTextColor(parseColor(other.pillTextColor))
        tvTodayCard.setCardBackgroundColor(parseColor(other.pillBackgroundColor))
        tvTodayCard.radius = other.resolvedPillCornerRadius
    }

    fun setQuickReply(row: ConstraintLayout, textView: TextView) {
        val bot = configurations.bot
        row.background = GradientDrawable().apply {
            cornerRadius = row.resources.displayMetrics.density * QUICK_REPLY_RADIUS_DP
            setColor(parseColor(bot.quickReplyBackgroundColor))
            setStroke(row.resources.displayMetrics.density.toInt().coerceAtLeast(1), parseColor(bot.quickReplyBorderColor))
        }
        textView.setTextColor(parseColor(bot.quickReplyTextColor))
    }

    fun setRadioButtonColor(radioButton: RadioButton) {
        radioButton.buttonTintList = ColorStateList.valueOf(parseColor(configurations.other.titleColor))
    }

    fun setTitleColor(textView: TextView) {
        textView.setTextColor(parseColor(configurations.other.titleColor))
    }

    fun setBotTextColor(textView: TextView) {
        textView.setTextColor(parseColor(configurations.bot.textColor))
    }

    private const val QUICK_REPLY_RADIUS_DP = 16f
}
