package com.ixvelia.remotecontrol.backend

import android.content.Context
import com.ixvelia.remotecontrol.ai.voice.asr.VoiceModelManifest

object EventTracker {
    suspend fun fetchVoiceModelManifest(context: Context, forceRefresh: Boolean): VoiceModelManifest? = null

    fun track(context: Context, event: String, props: Map<String, Any?>) = Unit
}
