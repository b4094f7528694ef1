/*
 * One manifest model entry, whose null fields specFromAsset fills from catalog specs.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

data class VoiceModelAsset(
    val type: String,
    val modelId: String,
    val version: Int?,
    val displayName: String?,
    val downloadUrl: String,
    val sha256: String?,
    val sizeBytes: Long?,
    val minimumBytes: Long?
)
