package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context

class SherpaOnnxAsrEngine(context: Context, val spec: AsrModelCatalog.ModelSpec) {
    fun prewarmRecognizerAsync() = Unit

    fun release() = Unit

    companion object {
        fun isAvailable(context: Context): Boolean = false
    }
}
