/*
 * Base bottom sheet that can pin its views to the default font scale. When the theme's
 * accessibility setting disables font scaling, it inflates through a wrapped context whose
 * configuration forces fontScale 1, which overrides the system text size.
 */
package com.obletor.chat.ui.view

import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obletor.chat.utils.NCWThemeUtils

open class NCWBaseBottomSheet : BottomSheetDialogFragment() {

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        val themeData = NCWThemeUtils.themeData
        // Missing theme data or setting counts as enabled, leaving the system scale untouched.
        val fontScalingEnabled = themeData?.accessibility?.fontScalingEnabled ?: true
        // Skipped when the scale is already 1, so the original inflater is returned.
        if (!fontScalingEnabled && inflater.context.resources.configuration.fontScale != 1f) {
            val newConfig = Configuration(inflater.context.resources.configuration)
            newConfig.fontScale = 1f // Apply default font scale
            val contextThemeWrapper = ContextThemeWrapper(inflater.context, 0)
            contextThemeWrapper.applyOverrideConfiguration(newConfig)
            return inflater.cloneInContext(contextThemeWrapper)
        }
        return inflater
    }
}
