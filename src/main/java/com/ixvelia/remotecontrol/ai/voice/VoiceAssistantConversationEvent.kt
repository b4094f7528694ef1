/*
 * One user and assistant exchange, stamped with creation time in epoch milliseconds.
 */
package com.ixvelia.remotecontrol.ai.voice

data class VoiceAssistantConversationEvent(
    val id: Long,
    val userText: String,
    val assistantText: String,
    val createdAt: Long = System.currentTimeMillis()
)
