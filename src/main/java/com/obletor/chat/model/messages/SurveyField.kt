/*
 * One field of a survey, parsed with Gson. Nothing in the SDK reads its fields yet.
 */
package com.obletor.chat.model.messages

class SurveyField
