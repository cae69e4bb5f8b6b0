/*
 * Holds the form fields that Gson reads from a presigned upload reply, mapping JSON keys such as
 * X-Amz-Signature onto Kotlin properties.
 */
package com.obletor.chat.model.presigned_url

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so keys absent from the JSON stay null.
 */
data class NCWFields(

    @field:SerializedName("key") var key: String? = null,
    @field:SerializedName("bucket") var bucket: String? = null,
    @field:SerializedName("X-Amz-Algorithm") var xAmzAlgorithm: String? = null,
    @field:SerializedName("X-Amz-Credential") var xAmzCredential: String? = null,
    @field:SerializedName("X-Amz-Date") var xAmzDate: String? = null,
    @field:SerializedName("Policy") var policy: String? = null,
    @field:SerializedName("X-Amz-Signature") var xAmzSignature: String? = null,
    @field:SerializedName("acl") var acl: String? = null

)
