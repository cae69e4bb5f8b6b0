/*
 * Turns a pre-signed URL response into an upload target. It tries the private request first and
 * falls back to the public one. Each resolver returns null unless its request has a non-blank url.
 * The public file URL joins that url with the request's key.
 */
package com.obletor.chat.model.presigned_url

object NCWUploadStrategy {

    fun resolve(response: NCWGetPreSignedUrl?): NCWUploadResult? {
        if (response == null) return null
        // A private result wins whenever it is complete; null means neither request is usable.
        return resolvePrivate(response) ?: resolvePublic(response)
    }

    /**
     * Strips slashes at the join so exactly one remains, e.g. "host/bucket/" with key "/a.png"
     * gives "host/bucket/a.png"; a null or blank key yields just "host/bucket".
     */
    fun buildPublicFileUrl(url: String, key: String?): String {
        val base = url.trimEnd('/')
        return if (key.isNullOrBlank()) base
        else "$base/${key.trimStart('/')}"
    }

    private fun resolvePrivate(response: NCWGetPreSignedUrl): NCWUploadResult.Private? {
        val uploadRequest = response.privatePreSignedUrl ?: return null
        // Only checks that the url is non-blank; the returned url is not needed here.
        validUrlOrNull(uploadRequest) ?: return null
        // A private request without a non-blank privateFileUrl is rejected, letting resolve fall
        // back to public.
        val fileUrl = response.privateFileUrl?.takeIf { it.isNotBlank() } ?: return null
        return NCWUploadResult.Private(uploadRequest, fileUrl)
    }

    private fun resolvePublic(response: NCWGetPreSignedUrl): NCWUploadResult.Public? {
        val uploadRequest = response.preSignedUrl ?: return null
        val baseUrl = validUrlOrNull(uploadRequest) ?: return null
        val key = uploadRequest.fields?.key
        return NCWUploadResult.Public(uploadRequest, buildPublicFileUrl(baseUrl, key))
    }

    private fun validUrlOrNull(preSignedUrl: NCWPreSignedUrl): String? =
        preSignedUrl.url?.takeIf { it.isNotBlank() }
}
