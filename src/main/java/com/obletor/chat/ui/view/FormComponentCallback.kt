/*
 * Adapts a callback that may receive a null component to one that takes only non-null components,
 * dropping nulls silently.
 */
package com.obletor.chat.ui.view

import com.obletor.chat.model.messages.Component

internal class FormComponentCallback(
    private val callBack: (Component) -> Unit
) : (Component?) -> Unit {
    override fun invoke(component: Component?) {
        component?.let {
            callBack(it)
        }
    }
}
