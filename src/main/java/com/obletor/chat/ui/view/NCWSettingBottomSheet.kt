/*
 * The chat's settings sheet (opened by NCWBottomSheetManager): restart the chat, shown when the
 * theme enables it and handing on its warning, if any, and change the language, shown when the
 * theme is multilingual. A tap closes the sheet first. Closing it in any way starts the idle
 * survey again (setIdleSurveyAgain), which the manager stopped while it is open.
 */
package com.obletor.chat.ui.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obletor.chat.R
import com.obletor.chat.model.theme.DefaultColors.NCWColors
import com.obletor.chat.model.theme.NCWShowWarning
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.utils.NCWThemeUtils

internal class NCWSettingBottomSheet(
    private val theme: NCWThemeResponse = NCWThemeResponse(),
    private val onRestartAction: (NCWShowWarning?) -> Unit = {},
    private val setUpLanguageOption: () -> Unit = {},
    private val setIdleSurveyAgain: () -> Unit = {}
) : NCWBaseBottomSheet() {

    /** Re-created by the fragment manager, the sheet has lost its actions, so it closes; the menu opens it again. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottom_sheet_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(NCWColors.sheetBackgroundColor)
        val restart = view.findViewById<TextView>(R.id.tvRestartChat)
        val language = view.findViewById<TextView>(R.id.tvChangeLanguage)
        restart.visibility = if (theme.restartChat?.isEnabled == true) View.VISIBLE else View.GONE
        language.visibility = if (theme.multilingual?.enabled == true) View.VISIBLE else View.GONE
        NCWThemeUtils.setTitleColor(restart)
        NCWThemeUtils.setTitleColor(language)
        restart.setOnClickListener {
            dismiss()
            onRestartAction(theme.restartChat?.showWarning)
        }
        language.setOnClickListener {
            dismiss()
            setUpLanguageOption()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        setIdleSurveyAgain()
    }
}
