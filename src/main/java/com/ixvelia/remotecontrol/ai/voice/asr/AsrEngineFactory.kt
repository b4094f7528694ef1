package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context

object AsrEngineFactory {
    /** The local engine on the installed model, or null when the runtime or a model is missing. */
    fun createSherpaOnnxIfAvailable(context: Context): SherpaOnnxAsrEngine? {
        if (!SherpaOnnxAsrEngine.isAvailable(context)) return null
        val spec = AsrModelManager.findInstalledSpec(context) ?: return null
        return SherpaOnnxAsrEngine(context.applicationContext, spec)
    }
}
