/*
 * Pairs an upload URL with its form fields; fields starts as an empty NCWFields rather than null.
 */
package com.obletor.chat.model.presigned_url

import com.google.gson.annotations.SerializedName

data class NCWPreSignedUrl(

    @field:SerializedName("url") var url: String? = null,
    @field:SerializedName("fields") var fields: NCWFields? = NCWFields()

)
