/*
 * Carries a media upload's URL, type, title and size, each optional.
 */
package com.obletor.chat.model.presigned_url

data class NCWGetMediaUploadUrl (
    var url: String? = null,
    var type: String? = null,
    var title: String? = null,
    var fileSize: Long? = null,
)
