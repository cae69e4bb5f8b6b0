/*
 * Lists the theme modes. Gson reads each one from its lowercase, uppercase or capitalized name and
 * writes it in lowercase.
 */
package com.obletor.chat.model.theme

import com.google.gson.annotations.SerializedName

enum class NCWThemeMode {
    @SerializedName(value = "light", alternate = ["LIGHT", "Light"])
    LIGHT,

    @SerializedName(value = "dark", alternate = ["DARK", "Dark"])
    DARK,

    @SerializedName(value = "auto", alternate = ["AUTO", "Auto"])
    AUTO
}
