/*
 * A file upload of a custom form component, handed back when the user retries it: the picked file.
 */
package com.obletor.chat.model.messages

import com.obletor.chat.model.media_payload.NCWMultiFileModel

data class FileUploadData(
    val file: NCWMultiFileModel
)
