/*
 * Holds incoming events in a queue until a listener is connected, then replays them in arrival
 * order. After that, events go straight to the listener until it is disconnected, and later events
 * queue again.
 */
package com.obletor.chat.utils

import com.obletor.chat.utils.events.ObletorEventType
import java.util.concurrent.ConcurrentLinkedQueue

object NCWReceiveEventHandler {

    private var chatActivityEventListener: ((ObletorEventType, Map<String, Any>) -> Unit)? = null
    private val queuedEvents = ConcurrentLinkedQueue<Pair<ObletorEventType, Map<String, Any>>>()

    @Synchronized
    fun connectChatActivity(eventListener: (ObletorEventType, Map<String, Any>) -> Unit) {
        chatActivityEventListener = eventListener
        // The listener is assigned before draining, and an event forwarded meanwhile waits for the
        // drain, then goes directly to it instead of joining the queue.
        while (queuedEvents.isNotEmpty()) {
            queuedEvents.poll()?.let { (eventType, eventData) ->
                chatActivityEventListener?.invoke(eventType, eventData)
            }
        }
    }

    @Synchronized
    fun disconnectChatActivity() {
        chatActivityEventListener = null
    }

    @Synchronized
    fun forwardEventToChatActivity(type: ObletorEventType, data: Map<String, Any>) {
        // With no listener, invoke yields null and the elvis operator queues the event. A
        // connected listener returns Unit, which is non-null, so nothing is queued.
        chatActivityEventListener?.invoke(type, data)
            ?: queuedEvents.offer(type to data)
    }
}
