/*
 * What a web form sheet (NCWFormWebViewBottomSheet) reports once: the form was submitted, with the
 * label to show and the event payload for the bot, or it was closed.
 */
package com.obletor.chat.ui.view

internal sealed class FormResult {
    data class Submitted(val label: String, val eventPayload: String) : FormResult()
    object Closed : FormResult()
}
