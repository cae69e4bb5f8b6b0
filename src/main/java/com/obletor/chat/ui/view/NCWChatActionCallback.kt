/*
 * What a message row asks of the chat screen when the user acts on it (through the link, quick
 * reply, carousel, source and form callbacks the rows hold).
 */
package com.obletor.chat.ui.view

interface NCWChatActionCallback {
    fun handleHyperlinkClick(url: String)
}
