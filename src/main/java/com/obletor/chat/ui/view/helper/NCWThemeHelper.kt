/*
 * Styles the chat screen's header, footer, date label, message list and menu icons. applyTheme is
 * the only entry point, and it runs the private steps in a fixed order. Most steps pass views to
 * NCWThemeUtils together with configuration read from NCWChatSdk getters. The menu visibility step
 * reads the passed theme data directly. Every view must already be inflated, and because the code
 * sets view properties, it has to run on the UI thread.
 */
package com.obletor.chat.ui.view.helper

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.utils.NCWThemeUtils

class NCWThemeHelper(
    private val activity: Activity,
    private val window: Window
) {

    private fun applyHeaderTheme(
        themeData: NCWThemeResponse?,
        headerContainer: ConstraintLayout,
        ivMenu: ImageView,
        closeIcon: ImageView,
        headerTextView: TextView,
        progressBar: ProgressBar,
        logoIcon: ImageView,
        ivMinimize: ImageView,
        headerContent: LinearLayout
    ) {
        // The non-null assertion throws if the activity has no content view yet, so this step can
        // only run after the layout is set.
        val rootView = activity.findViewById<View>(android.R.id.content)
        NCWThemeUtils.configureHeader(
            headerContainer, ivMenu, closeIcon, headerTextView,
            window, rootView!!, activity, progressBar,
            logoIcon,
            ivMinimize,
            headerContent
        )
    }

    private fun applyFooterTheme(
        themeData: NCWThemeResponse?,
        footerContainer: ConstraintLayout,
        footerSwitcher: ViewSwitcher,
        messageInputField: EditText,
        sendMessageIcon: ImageView,
        tvBrandName: TextView,
        cardViewInputBox: CardView,
        footerVoiceContainer: ConstraintLayout,
        tvVoiceStatus: TextView
    ) {
        NCWThemeUtils.configureFooter(
            footerContainer, footerSwitcher, messageInputField, sendMessageIcon, tvBrandName
        )
        // Each styling call fetches the footer configuration again instead of sharing one
        // instance.
        NCWThemeUtils.applyInputBoxStyling(cardViewInputBox, NCWChatSdk.getUpdatedFooterConfiguration())
        NCWThemeUtils.applyVoiceFooterStyling(footerVoiceContainer, tvVoiceStatus, NCWChatSdk.getUpdatedFooterConfiguration())

        // Footer branding
        configureFooterBranding(themeData, tvBrandName)
    }

    private fun configureFooterBranding(
        themeData: NCWThemeResponse?,
        tvBrandName: TextView
    ) {
        val config = NCWChatSdk.getUpdatedFooterConfiguration()
        // Branding shows only when it is enabled and the footer is not hidden. Otherwise the view
        // is GONE and takes up no layout space.
        if (config.resolvedIsObletorBrandingEnabled && !config.resolvedIsFooterHidden) {
            tvBrandName.visibility = View.VISIBLE
            tvBrandName.text = config.obletorBrandingText
            tvBrandName.setTextColor(NCWThemeUtils.parseColor(config.obletorBrandingTextColor))
        } else {
            tvBrandName.visibility = View.GONE
        }
    }

    private fun applyOtherStyling(
        themeData: NCWThemeResponse?,
        tvToday: TextView,
        tvTodayCard: CardView
    ) {
        NCWThemeUtils.applyOtherStyling(tvToday, tvTodayCard, NCWChatSdk.updatedOtherConfiguration)
    }

    private fun applyChatWindowTheme(
        themeData: NCWThemeResponse?,
        chatRecyclerView: RecyclerView,
        cardToday: ConstraintLayout
    ) {
        // Color.parseColor throws IllegalArgumentException if the configured string is not a color
        // it accepts.
        val backgroundColor = Color.parseColor(NCWChatSdk.getUpdatedChatWindowConfiguration().chatWindowBackgroundColor)
        chatRecyclerView.setBackgroundColor(backgroundColor)
        // The same color goes on the date card container so that it matches the list behind it.
        cardToday.setBackgroundColor(backgroundColor)
    }

    private fun applyMenuVisibility(
        themeData: NCWThemeResponse?,
        ivMenu: ImageView,
        ivMenuOption: AppCompatImageView
    ) {
        // The overflow menu is shown if any of these three features is on. Example: multilingual
        // off, sound "disabled" and restart chat on gives VISIBLE.
        val multilingualEnabled = themeData?.multilingual?.enabled ?: false
        // Only the exact string "enabled" counts, so null or any other value means off.
        val soundEnabled = themeData?.sound?.status == "enabled"
        val restartChatEnabled = themeData?.restartChat?.isEnabled ?: false

        ivMenu.visibility = if (multilingualEnabled || soundEnabled || restartChatEnabled) View.VISIBLE else View.GONE

        val quickMenuOptions = themeData?.quickMenuOptions
        // A null or empty options list hides the quick menu icon.
        ivMenuOption.visibility = if (!quickMenuOptions.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Applies the steps in order: header, footer with branding, date label, list background, menu
     * visibility. A failure in an early step, such as a bad color string, stops the later steps.
     */
    internal fun applyTheme(
        themeData: NCWThemeResponse?,
        headerContainer: ConstraintLayout,
        ivMenu: ImageView,
        closeIcon: ImageView,
        headerTextView: TextView,
        progressBar: ProgressBar,
        logoIcon: ImageView,
        footerContainer: ConstraintLayout,
        footerSwitcher: ViewSwitcher,
        messageInputField: EditText,
        sendMessageIcon: ImageView,
        tvBrandName: TextView,
        cardViewInputBox: CardView,
        footerVoiceContainer: ConstraintLayout,
        tvVoiceStatus: TextView,
        tvToday: TextView,
        tvTodayCard: CardView,
        chatRecyclerView: RecyclerView,
        cardToday: ConstraintLayout,
        ivMenuOption: AppCompatImageView,
        ivMinimize: ImageView,
        headerContent: LinearLayout
    ) {
        applyHeaderTheme(
            themeData,
            headerContainer,
            ivMenu,
            closeIcon,
            headerTextView,
            progressBar,
            logoIcon,
            ivMinimize,
            headerContent
        )
        applyFooterTheme(
            themeData,
            footerContainer,
            footerSwitcher,
            messageInputField,
            sendMessageIcon,
            tvBrandName,
            cardViewInputBox,
            footerVoiceContainer,
            tvVoiceStatus
        )
        applyOtherStyling(
            themeData,
            tvToday,
            tvTodayCard
        )
        applyChatWindowTheme(
            themeData,
            chatRecyclerView,
            cardToday
        )
        applyMenuVisibility(
            themeData,
            ivMenu,
            ivMenuOption
        )
    }
}
