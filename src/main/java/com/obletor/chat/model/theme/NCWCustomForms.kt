/*
 * Gson maps the JSON key "FORM-0", which is not a valid Kotlin name, onto the nullable FORM0.
 */
package com.obletor.chat.model.theme

import com.google.gson.annotations.SerializedName

data class NCWCustomForms(
    @SerializedName("FORM-0")
    var FORM0: NCWFORM0?
)
