/*
 * Writes the conversation id into mutable preferences, or removes the key entirely when the value
 * is null.
 */
package com.obletor.chat.utils.local_store

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateConversationId(preferences: MutablePreferences, value: String?) {
    if (value == null) {
        preferences.remove(NCWAppDataStore.CONVERSATION_ID_KEY)
    } else {
        preferences[NCWAppDataStore.CONVERSATION_ID_KEY] = value
    }
}
