/*
 * Gson model for a presigned-URL reply: a message and status code, separate public and private
 * presigned targets, and a private file URL.
 */
package com.obletor.chat.model.presigned_url

import com.google.gson.annotations.SerializedName

data class NCWGetPreSignedUrl(

    @field:SerializedName("message") var message: String? = null,
    @field:SerializedName("statusCode") var statusCode: Int? = null,
    @field:SerializedName("preSignedUrl") var preSignedUrl: NCWPreSignedUrl? = null,
    @field:SerializedName("privatePreSignedUrl") var privatePreSignedUrl: NCWPreSignedUrl? = null,
    @field:SerializedName("privateFileUrl") var privateFileUrl: String? = null

)
