package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import android.content.Intent
import com.ixvelia.remotecontrol.client.ClientActivity

object SettingsRouter {
    /** Asks ClientActivity to open the voice settings sheet. */
    const val EXTRA_OPEN_VOICE_SETTINGS = "open_voice_settings"

    /** The voice panel with its voice settings sheet open, where local models are chosen and downloaded. */
    fun buildVoiceSettingsIntent(context: Context): Intent =
        Intent(context, ClientActivity::class.java)
            .putExtra(EXTRA_OPEN_VOICE_SETTINGS, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
}
