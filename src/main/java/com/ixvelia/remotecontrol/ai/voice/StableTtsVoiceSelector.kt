/*
 * Sets up a TextToSpeech engine with an on-device Chinese voice when one is available, then resets
 * speech rate and pitch to 1.0 and logs the outcome.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

object StableTtsVoiceSelector {
    fun configure(tts: TextToSpeech, logTag: String) {
        // Declared outside runCatching so the log line can still report the choice; it stays null
        // if reading voices throws or no voice passes the filters.
        var voice: Voice? = null
        runCatching {
            // 只取本地中文 voice，简体中文优先，其次按名称排序
            voice = tts.voices.asSequence()
                .filter { !it.isNetworkConnectionRequired }
                .filter { it.locale.language == Locale.CHINESE.language }
                .sortedWith(
                    compareByDescending<Voice> { voice ->
                        voice.locale == Locale.SIMPLIFIED_CHINESE
                    }.thenBy { it.name }
                )
                .firstOrNull()
            // When nothing qualifies, the engine's voice is left untouched rather than cleared.
            voice?.let { tts.voice = it }
        }.onFailure {
            Log.w(logTag, "读取本地中文 TTS voice 失败", it)
        }
        // Rate and pitch are applied even when voice selection failed, so each call leaves the
        // engine at normal speed and pitch.
        tts.setSpeechRate(1.0f)
        tts.setPitch(1.0f)
        // "system-default" with local=false means no voice was set by this call.
        Log.i(
            logTag,
            "TTS voice=${voice?.name ?: "system-default"}, local=${voice != null}, rate=1.0, pitch=1.0"
        )
    }
}
