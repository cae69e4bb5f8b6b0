/*
 * A button of a card or carousel element: its title, and either a url to open or a payload to
 * send back.
 */
package com.obletor.chat.model.messages

data class NCWCarouselButton(
    val title: String? = null,
    val url: String? = null,
    val payload: String? = null
)
