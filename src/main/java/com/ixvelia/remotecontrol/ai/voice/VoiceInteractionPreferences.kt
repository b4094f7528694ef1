/*
 * Stores the selected voice interaction mode as its key string in a private preference file opened
 * through the application context.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Context

object VoiceInteractionPreferences {

    fun getMode(context: Context): VoiceInteractionMode {
        // A missing value defaults to CONTINUOUS's key, and an unrecognized value also becomes
        // CONTINUOUS through fromKey.
        val value = context.applicationContext
            .getSharedPreferences("voice_interaction_prefs", Context.MODE_PRIVATE)
            .getString("mode", VoiceInteractionMode.CONTINUOUS.key)
        return VoiceInteractionMode.fromKey(value)
    }

    fun setMode(context: Context, mode: VoiceInteractionMode) {
        // apply() writes the edit asynchronously and reports no result.
        context.applicationContext
            .getSharedPreferences("voice_interaction_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("mode", mode.key)
            .apply()
    }

}
