/*
 * Tells whether the microphone may be hearing the app's own playback. While any token is held the
 * gate is closed, and after the last token is released it stays closed for a hold period.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * 语音音频闸门。持有 token 期间清零保持时间；最后一个 token 释放后，
 * 把保持截止时间推到至少"当前时间 + holdMillis"。
 */
object VoiceAudioGate {
    private val activeTokens = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var holdUntilMillis = 0L

    @Synchronized
    fun acquire(token: String) {
        activeTokens.add(token)
        holdUntilMillis = 0L
    }

    @Synchronized
    fun release(holdMillis: Long, token: String) {
        activeTokens.remove(token)
        if (activeTokens.isEmpty()) {
            // maxOf keeps a later deadline set by an earlier release; a negative holdMillis counts
            // as zero.
            holdUntilMillis = maxOf(holdUntilMillis, SystemClock.elapsedRealtime() + holdMillis.coerceAtLeast(0L))
        }
    }

    /** 没有 token 且保持时间已过：此时麦克风听到的不是自己的播报。 */
    fun isOpen(): Boolean = activeTokens.isEmpty() && SystemClock.elapsedRealtime() >= holdUntilMillis
}
