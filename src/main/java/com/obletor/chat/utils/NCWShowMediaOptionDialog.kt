/*
 * Shows a list dialog with two fixed English labels and maps the tapped row to one of two
 * callbacks.
 */
package com.obletor.chat.utils

import android.app.AlertDialog
import android.content.Context

/**
 * Displays a dialog with options to capture an image or a video.
 *
 * @param context The context used to show the dialog.
 * @param imageClick The action to perform when the "Capture Image" option is selected.
 * @param videoClick The action to perform when the "Capture Video" option is selected.
 */
object NCWShowMediaOptionDialog {
    fun showMediaOptionDialog(
        context: Context,
        imageClick: () -> Unit,
        videoClick: () -> Unit
    ) {
        val options: Array<CharSequence> =
            arrayOf("Capture Image", "Capture Video")
        AlertDialog.Builder(context)
            .setItems(options) { dialog, which ->
                when (which) {
                    // Row indexes follow the order of the options array, so 0 is the image entry
                    // and 1 is the video entry. Reordering the array requires reordering these
                    // branches.
                    0 -> {
                        // The callback runs before the dialog is dismissed.
                        imageClick()
                        dialog.dismiss()
                    }

                    1 -> {
                        videoClick()
                        dialog.dismiss()
                    }
                }
            }
            .show()
    }
}
