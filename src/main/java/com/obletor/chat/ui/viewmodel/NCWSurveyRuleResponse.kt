/*
 * The bot's survey rule. Nothing in the SDK reads its fields yet.
 */
package com.obletor.chat.ui.viewmodel

class NCWSurveyRuleResponse
