/*
 * Models the chosen upload target: a pre-signed upload request, the file URL to report, and
 * whether it is public or private. Each variant decides how to get the final file URL and ACL.
 */
package com.obletor.chat.model.presigned_url

sealed class NCWUploadResult {
    abstract val uploadRequest: NCWPreSignedUrl
    abstract val fileUrl: String
    abstract val mode: NCWUploadMode

    val isPrivate: Boolean get() = mode == NCWUploadMode.PRIVATE

    abstract fun resolveUploadedFileUrl(locationHeader: String?): String?
    abstract fun resolveAcl(): String?

    data class Public(
        override val uploadRequest: NCWPreSignedUrl,
        override val fileUrl: String
    ) : NCWUploadResult() {
        override val mode = NCWUploadMode.PUBLIC

        // Public reports the upload response's Location header, or null when that header is
        // missing or blank.
        override fun resolveUploadedFileUrl(locationHeader: String?): String? =
            locationHeader?.takeIf { it.isNotBlank() }

        // Falls back to "public-read" when the request fields carry no acl.
        override fun resolveAcl(): String? =
            uploadRequest.fields?.acl ?: ACL_PUBLIC_READ
    }

    data class Private(
        override val uploadRequest: NCWPreSignedUrl,
        override val fileUrl: String
    ) : NCWUploadResult() {
        override val mode = NCWUploadMode.PRIVATE

        /**
         * Private ignores the header and always reports the stored fileUrl.
         */
        override fun resolveUploadedFileUrl(locationHeader: String?): String? =
            fileUrl

        /**
         * No default here, so the result may be null.
         */
        override fun resolveAcl(): String? =
            uploadRequest.fields?.acl
    }

    companion object {
        const val ACL_PUBLIC_READ = "public-read"
    }
}
