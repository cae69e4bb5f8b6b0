/*
 * One entry of a custom form's schema list, parsed with Gson. Nothing in the SDK reads its fields
 * yet.
 */
package com.obletor.chat.model.messages

class FormSchema
