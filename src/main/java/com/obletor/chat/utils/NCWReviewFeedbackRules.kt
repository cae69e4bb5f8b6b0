/*
 * Tracks messages across calls by object identity. Each call drops state for messages no longer in
 * the list, refreshes which ones count as originally eligible, then enforces the rule and returns
 * the indexes it changed. The values this class wrote itself are remembered so they are not
 * mistaken for backend updates.
 */
package com.obletor.chat.utils

import com.obletor.chat.model.NCWMessage
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Keeps review feedback enabled on at most one message per request ID: the last message with that
 * request ID, and only if it was originally eligible.
 */
class NCWReviewFeedbackRules {
    private val originallyEligible: MutableSet<NCWMessage> = newIdentitySet()
    private val lastManagedValue = IdentityHashMap<NCWMessage, Boolean>()

    fun enforceSingleReviewEnabledMessage(messages: List<NCWMessage>): List<Int> {
        // An empty list forgets all tracked messages.
        if (messages.isEmpty()) {
            originallyEligible.clear()
            lastManagedValue.clear()
            return emptyList()
        }

        // Identity sets mean an equal but distinct message object counts as a new message.
        val currentSet = buildIdentitySet(messages)
        originallyEligible.retainAll(currentSet)
        lastManagedValue.keys.retainAll(currentSet)

        messages.forEach { message ->
            val lastManaged = lastManagedValue[message]
            // A flag differing from our last write means the backend changed it, so eligibility is
            // re-read. Our own disabling never removes eligibility.
            val backendChanged = lastManaged != null && lastManaged != message.isReviewEnabled
            if (lastManaged == null || backendChanged) {
                if (message.isReviewEnabled) {
                    originallyEligible.add(message)
                } else {
                    originallyEligible.remove(message)
                }
            }
        }

        val lastIndexByRequestId = HashMap<String, Int>(messages.size)
        for (index in messages.indices) {
            // Messages without a request ID are skipped here and stay enabled whenever they are
            // eligible.
            val requestId = messages[index].requestID ?: continue
            lastIndexByRequestId[requestId] = index
        }

        val changedIndexes = mutableListOf<Int>()
        for (index in messages.indices) {
            val message = messages[index]
            val requestId = message.requestID
            // For example, with eligible messages sharing request "a" at indexes 1 and 4, only
            // index 4 stays enabled, and index 1 is turned off and reported.
            val shouldEnable = originallyEligible.contains(message) &&
                (requestId == null || lastIndexByRequestId[requestId] == index)

            if (message.isReviewEnabled != shouldEnable) {
                message.isReviewEnabled = shouldEnable
                changedIndexes.add(index)
            }
            lastManagedValue[message] = shouldEnable
        }
        return changedIndexes
    }

    private fun newIdentitySet(): MutableSet<NCWMessage> =
        Collections.newSetFromMap(IdentityHashMap<NCWMessage, Boolean>())

    private fun buildIdentitySet(messages: List<NCWMessage>): Set<NCWMessage> {
        val identitySet = Collections.newSetFromMap(IdentityHashMap<NCWMessage, Boolean>(messages.size))
        identitySet.addAll(messages)
        return identitySet
    }
}
