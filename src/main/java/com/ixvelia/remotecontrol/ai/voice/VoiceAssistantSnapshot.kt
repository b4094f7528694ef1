/*
 * Immutable view of the assistant at one moment: phase, optional detail, mode settings and update
 * time.
 */
package com.ixvelia.remotecontrol.ai.voice

data class VoiceAssistantSnapshot(
    val phase: VoiceAssistantPhase,
    val detail: String?,
    val continuous: Boolean,
    val mode: VoiceInteractionMode,
    val updatedAt: Long
) {
    /**
     * True in every phase except OFF and ERROR, so PAUSED and PREPARING still count as active.
     */
    val isActive: Boolean
        get() = phase != VoiceAssistantPhase.OFF && phase != VoiceAssistantPhase.ERROR
}
