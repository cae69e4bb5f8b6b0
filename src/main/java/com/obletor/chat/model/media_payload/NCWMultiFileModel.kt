/*
 * One picked file waiting to be uploaded: the file, its name and its MIME type.
 */
package com.obletor.chat.model.media_payload

import java.io.File

data class NCWMultiFileModel(
    val file: File? = null,
    val fileName: String? = null,
    val fileType: String? = null
)
