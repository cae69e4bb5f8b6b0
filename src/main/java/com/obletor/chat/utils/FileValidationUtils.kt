/*
 * Wraps NCWMessageUtils attachment checks for chat uploads and form fields. Each method takes the
 * allowed extensions from theme or form configuration and passes the file on. It splits the single
 * error callback into a too-large dialog path and a limit path, and returns the Boolean result.
 */
package com.obletor.chat.utils

import android.content.Context
import com.obletor.chat.model.media_payload.NCWMultiFileModel
import com.obletor.chat.model.messages.Component
import com.obletor.chat.model.theme.NCWThemeResponse
import java.io.File

object FileValidationUtils {

    /**
     * Checks one chat attachment against the theme's file-sharing settings, with a size limit
     * taken from the theme.
     */
    internal fun validateFile(
        file: File?,
        themeData: NCWThemeResponse? = null,
        context: Context,
        onTooLarge: (title: String, description: String) -> Unit,
        onLimitExceeded: (errorMessage: String) -> Unit
    ) : Boolean {
        // A missing theme or fileSharing section gives an empty extension list rather than null.
        val allowedFileExtensions = themeData?.fileSharing?.list ?: emptyList()
        // The size limit stays null when it is not configured, and it is passed on unchanged.
        val fileSharingLimit = themeData?.fileSharing?.fileSize
        return NCWMessageUtils.validateFileAttachment(
            file = file, allowedFileExtensions, fileSharingLimit,
            context
        ) { errorMessage, description ->
            // A description marks the too-large dialog; otherwise the file was rejected
            if (description != null) {
                onTooLarge(errorMessage, description)
            } else {
                onLimitExceeded(errorMessage)
            }
        }
    }

    /**
     * Checks a batch of files against a form component; the one limit callback goes straight to
     * NCWMessageUtils, with no too-large dialog split.
     */
    internal fun validateFormAttachment(
        files: List<NCWMultiFileModel>,
        formComponent: Component? = null,
        context: Context,
        onLimitExceeded: (errorMessage: String) -> Unit
    ) : Boolean {
        // With no form component, nothing is checked, no callback runs and the result is true.
        return formComponent?.let {
            NCWMessageUtils.validateFormAttachment(
                component = formComponent,
                files = files,
                context = context,
                onLimitExceeded = onLimitExceeded
            )
        } ?: true
    }

    /**
     * Validates whether a file is acceptable for the given form component.
     *
     * @param file The file to be validated.
     * @param formComponent The form component whose configured attachment types (lowercased) are the allowed file extensions.
     * @param context The context required to perform validation.
     * @param onTooLarge Callback triggered when validation reports a dialog description.
     *        Provides the dialog title and its description.
     * @param onLimitExceeded Callback triggered when validation reports an error without a description.
     *        Provides an error message describing the issue.
     *
     * @return the result of the attachment validation.
     */
    internal fun validateFormAttachment(
        file: File?,
        formComponent: Component? = null,
        context: Context,
        onTooLarge: (title: String, description: String) -> Unit,
        onLimitExceeded: (errorMessage: String) -> Unit
    ) : Boolean {
        // Types are lowercased, so "PDF" becomes "pdf"; the list is null if the component, its
        // config or its types are absent.
        val allowedFileExtensions = formComponent?.config?.attachmentTypes?.map { it.lowercase() }
        // Unlike validateFile, this passes the component itself and gives no separate size limit.
        return NCWMessageUtils.validateFileAttachment(
            component = formComponent,
            file = file, allowedFileExtensions, context
        ) { errorMessage, description ->
            if (description != null) {
                onTooLarge(errorMessage, description)
            } else {
                onLimitExceeded(errorMessage)
            }
        }
    }

}
