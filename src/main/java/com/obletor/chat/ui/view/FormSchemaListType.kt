/*
 * Gson type token keeping the generic List<FormSchema> type for deserialization.
 */
package com.obletor.chat.ui.view

import com.google.gson.reflect.TypeToken
import com.obletor.chat.model.messages.FormSchema

class FormSchemaListType : TypeToken<List<FormSchema>>()
