package com.ixvelia.remotecontrol.ai.voice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class VoiceListeningService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context, mode: VoiceInteractionMode) {
            context.startForegroundService(
                Intent(context, VoiceListeningService::class.java).putExtra("voice_mode", mode.key)
            )
        }
    }
}
