/*
 * Opens the chat's settings bottom sheet, themed from themeData, and sends its restart choice
 * either to a warning pop-up or straight to the restart action. The idle survey is stopped before
 * the sheet is built. The sheet is given setIdleSurveyAgain so it can start the survey again.
 */
package com.obletor.chat.ui.view.helper

import androidx.fragment.app.FragmentActivity

import com.obletor.chat.model.theme.NCWShowWarning
import com.obletor.chat.model.theme.NCWThemeResponse
import com.obletor.chat.ui.view.NCWSettingBottomSheet

/**
 * Manages bottom sheet dialogs for the chat SDK
 */
class NCWBottomSheetManager(
    private val activity: FragmentActivity,
    private val themeData: NCWThemeResponse?,
    private val showRestartPopUp: (NCWShowWarning) -> Unit,
    private val onRestartAction: () -> Unit,
    private val setUpLanguageOption: () -> Unit,
    private val setIdleSurveyAgain: () -> Unit,
    private val stopIdleSurvey: () -> Unit
) {

    /**
     * Show survey options bottom sheet
     */
    fun showSurveyOptionsBottomSheet() {
        // Looking up the tag keeps a second call from stacking another sheet while one is already
        // added.
        val existingFragment = activity.supportFragmentManager.findFragmentByTag("SurveyOptionsBottomSheet")
        if (existingFragment != null && existingFragment.isAdded) return

        // When themeData is null no sheet is built, the safe call below shows nothing and the idle
        // survey keeps running.
        val bottomSheetDialogFragment = themeData?.let {
            stopIdleSurvey()
            NCWSettingBottomSheet(
                theme = it,
                onRestartAction = { showWarning ->
                    if (showWarning != null) {
                        // A warning from the sheet goes to the pop-up instead of restarting; only
                        // a null warning restarts directly.
                        showRestartPopUp(showWarning)
                    } else {
                        onRestartAction()
                    }
                },
                setUpLanguageOption = setUpLanguageOption,
                setIdleSurveyAgain = setIdleSurveyAgain,
            )
        }
        bottomSheetDialogFragment?.show(
            activity.supportFragmentManager,
            "SurveyOptionsBottomSheet"
        )
    }

}
