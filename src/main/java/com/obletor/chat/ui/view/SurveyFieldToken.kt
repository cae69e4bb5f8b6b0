/*
 * Gson TypeToken giving the nullable SurveyField type for reflective deserialization.
 */
package com.obletor.chat.ui.view

import com.google.gson.reflect.TypeToken
import com.obletor.chat.model.messages.SurveyField

private val SurveyFieldToken =
    object : TypeToken<SurveyField?>() {}
