/*
 * Holds an optional host background override; merge returns a copy taking the other override's
 * value when presentOrNull keeps it, otherwise this one's.
 */
package com.obletor.chat.model.theme.light_theme

import com.obletor.chat.utils.NCWOverrideFieldMergeable
import com.obletor.chat.utils.presentOrNull

data class NCWChatWindowConfigOverride(
    val chatWindowBackgroundColor: String? = null
) : NCWOverrideFieldMergeable<NCWChatWindowConfigOverride> {

    override fun merge(other: NCWChatWindowConfigOverride): NCWChatWindowConfigOverride = copy(
        chatWindowBackgroundColor = presentOrNull(other.chatWindowBackgroundColor) ?: chatWindowBackgroundColor
    )
}
