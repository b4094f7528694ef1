/*
 * Keeps the latest assistant snapshot and pushes each new one to listeners; the starting state is
 * OFF in continuous mode.
 */
package com.ixvelia.remotecontrol.ai.voice

import java.util.concurrent.CopyOnWriteArraySet

object VoiceAssistantStateStore {
    private val listeners = CopyOnWriteArraySet<(VoiceAssistantSnapshot) -> Unit>()

    /**
     * Volatile so a snapshot stored by publish on one thread is seen by readers on others;
     * snapshots are replaced whole, never changed in place.
     */
    @Volatile
    private var currentSnapshot: VoiceAssistantSnapshot = VoiceAssistantSnapshot(
        phase = VoiceAssistantPhase.OFF,
        detail = null,
        continuous = true,
        mode = VoiceInteractionMode.CONTINUOUS,
        updatedAt = System.currentTimeMillis()
    )

    fun currentSnapshot(): VoiceAssistantSnapshot = currentSnapshot

    fun addListener(listener: (VoiceAssistantSnapshot) -> Unit): () -> Unit {
        listeners += listener
        // A new listener receives the current state at once, so it need not call currentSnapshot
        // first; a throw there is swallowed.
        runCatching { listener(currentSnapshot) }
        return { listeners -= listener }
    }

    /**
     * continuous and mode carry over from the current snapshot, so publish(LISTENING) changes only
     * phase and detail, while detail resets to null unless passed.
     */
    fun publish(
        phase: VoiceAssistantPhase,
        detail: String? = null,
        continuous: Boolean = currentSnapshot.continuous,
        mode: VoiceInteractionMode = currentSnapshot.mode
    ) {
        val snapshot = VoiceAssistantSnapshot(
            phase = phase,
            detail = detail,
            continuous = continuous,
            mode = mode,
            updatedAt = System.currentTimeMillis()
        )
        // Stored before notifying, so a listener that calls currentSnapshot() during its callback
        // sees this snapshot.
        currentSnapshot = snapshot
        listeners.forEach { listener ->
            runCatching { listener(snapshot) }
        }
    }
}
