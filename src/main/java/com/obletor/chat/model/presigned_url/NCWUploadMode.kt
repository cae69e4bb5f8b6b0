/*
 * Names the two upload modes, public and private.
 */
package com.obletor.chat.model.presigned_url

enum class NCWUploadMode{
    PUBLIC,
    PRIVATE
}
