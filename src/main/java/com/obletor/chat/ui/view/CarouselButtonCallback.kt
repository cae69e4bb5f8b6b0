/*
 * Passes a tapped carousel button, even when null, to the response holder's carousel button action
 * handler.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.messages.NCWCarouselButton

internal class CarouselButtonCallback(
    private val holder: NCWChatAdapter.ResponseViewHolder
) : (NCWCarouselButton?) -> Unit {

    override fun invoke(button: NCWCarouselButton?) {
        holder.chatActionCallback.carouselButtonAction(button)
    }
}
