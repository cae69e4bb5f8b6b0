/*
 * Gson type token for deserializing a single SurveyField object.
 */
package com.obletor.chat.ui.view

import com.google.gson.reflect.TypeToken
import com.obletor.chat.model.messages.SurveyField

class SurveyFieldType: TypeToken<SurveyField>()
