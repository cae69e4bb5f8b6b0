/*
 * Builds a Kotlin key-value pair from a key and the activity's conversation ID rendered as text.
 */
package com.obletor.chat.ui.view;

import kotlin.Pair;
import kotlin.TuplesKt;

public abstract class ConversationPairs {

    // Creates a pair of the key and the activity's conversation ID as a string
    public static Pair<String, String> createConversationPair(NCWChatActivity activity, String key) {
        // The activity must be non-null, since its ID is read immediately.
        return TuplesKt.to(key, String.valueOf(activity.getConversationID()));
    }

}
