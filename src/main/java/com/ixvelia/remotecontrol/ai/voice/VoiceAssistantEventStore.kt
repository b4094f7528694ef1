/*
 * Broadcasts each user and assistant exchange to in-process listeners; addListener returns a
 * function that unregisters that same listener.
 */
package com.ixvelia.remotecontrol.ai.voice

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

object VoiceAssistantEventStore {
    private val listeners = CopyOnWriteArraySet<(VoiceAssistantConversationEvent) -> Unit>()
    /**
     * Ids start at 1 because incrementAndGet runs before the first use, and they restart whenever
     * the process does.
     */
    private val eventIdCounter = AtomicLong(0L)

    /**
     * Lambdas are kept by identity in a set, so adding the same instance twice registers it once.
     */
    fun addListener(listener: (VoiceAssistantConversationEvent) -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }

    fun publish(userText: String, assistantText: String): VoiceAssistantConversationEvent? {
        val normalizedUser = userText.trim()
        val normalizedAssistant = assistantText.trim()
        // Only one side may be blank: user "  " with assistant "好" still publishes, with an empty
        // userText.
        if (normalizedUser.isEmpty() && normalizedAssistant.isEmpty()) {
            return null
        }
        val event = VoiceAssistantConversationEvent(
            id = eventIdCounter.incrementAndGet(),
            userText = normalizedUser,
            assistantText = normalizedAssistant
        )
        // A throwing listener is swallowed so the rest still run, and the copy-on-write set lets a
        // listener unregister during this loop.
        listeners.forEach { listener ->
            runCatching { listener(event) }
        }
        return event
    }
}
