/*
 * Gson TypeToken keeping the List<FormSchema> element type despite generic erasure.
 */
package com.obletor.chat.ui.view

import com.google.gson.reflect.TypeToken
import com.obletor.chat.model.messages.FormSchema

private val FormSchemaListToken = object : TypeToken<List<FormSchema>>() {}
