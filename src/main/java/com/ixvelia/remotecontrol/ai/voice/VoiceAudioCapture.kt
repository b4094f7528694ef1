/*
 * Opens a microphone capture session for voice input: it first requests transient audio focus that
 * lets other playback duck, then builds a mono 16-bit PCM AudioRecord from the first audio source
 * that initializes, and finally attaches whichever echo canceler, noise suppressor and gain
 * control effects are available to that record's audio session. The returned Session owns the
 * record, the effects and the optional FocusLease. Its close() releases them in reverse order:
 * effects, then the record, then focus. Failing to get focus never blocks recording, but if every
 * audio source fails, focus is released before the exception is thrown.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Log

/**
 * 录音链路的唯一构造入口。
 *
 * 三件事合并成一件做得干净的事：
 * 1. [AudioFocusRequest] USAGE_ASSISTANT + GAIN_TRANSIENT_MAY_DUCK 申请音频焦点，让音乐/视频被 duck
 * 2. [AudioRecord.Builder] 优先 VOICE_COMMUNICATION，退到 VOICE_RECOGNITION；
 *    显式附带单声道 16bit PCM 的 AudioFormat
 * 3. 给录音 audioSession 挂 [AcousticEchoCanceler] / [NoiseSuppressor] / [AutomaticGainControl]
 *
 * session.close() 依次释放硬件效果、录音本体和音频焦点。
 */
object VoiceAudioCapture {

    /**
     * 一次录音会话的资源绑定句柄。close() 幂等。
     */
    class Session(
        val record: AudioRecord,
        private val effects: ArrayList<AudioEffect>,
        private val focusLease: FocusLease?,
    ) {
        @Volatile
        private var closed = false

        @Synchronized
        fun close() {
            // Later calls return here, so stop and release run at most once per session even if
            // several owners close it.
            if (closed) return
            closed = true
            // 先停用并释放硬件效果，再释放录音本体
            for (effect in effects.toList()) {
                runCatching { effect.setEnabled(false) }
                runCatching { effect.release() }
            }
            // Each step is wrapped, so a throwing stop() cannot skip release() or the focus
            // release below.
            runCatching { record.stop() }
            runCatching { record.release() }
            // Focus is returned only after the microphone is closed, so ducked playback comes back
            // up once recording has ended.
            focusLease?.release()
        }
    }

    /**
     * 单次音频焦点的释放租约。release() 幂等。
     */
    class FocusLease(
        private val audioManager: AudioManager,
        private val focusRequest: AudioFocusRequest?,
        private val legacyFocus: Boolean,
    ) {
        /**
         * Set by the first release() so that later calls do nothing.
         */
        private var released = false

        fun release() {
            if (released) return
            released = true
            runCatching {
                // legacyFocus marks a lease obtained through the pre-O stream-based request, which
                // is abandoned with the matching deprecated call; otherwise the stored
                // AudioFocusRequest is abandoned, if one is present.
                if (legacyFocus) {
                    @Suppress("DEPRECATION")
                    audioManager.abandonAudioFocus(null)
                } else {
                    focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                }
            }
        }

        companion object {
            /**
             * 申请 [AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK]。没有 AudioManager、未获批或申请异常时
             * 返回 null，调用方仍可继续录音。
             */
            fun acquire(context: Context): FocusLease? {
                // A missing service, or one that is not an AudioManager, gives null without
                // logging anything.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
                return runCatching {
                    // API 26 and later use an AudioFocusRequest with assistant usage and speech
                    // content; older releases request focus on STREAM_MUSIC instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val attrs = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attrs)
                            .setWillPauseWhenDucked(false)
                            .build()
                        // Any result other than GRANTED returns null, so no lease exists and
                        // nothing needs to be abandoned later.
                        val granted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        if (granted) FocusLease(audioManager, request, false) else null
                    } else {
                        @Suppress("DEPRECATION")
                        val granted = audioManager.requestAudioFocus(
                            null,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        if (granted) FocusLease(audioManager, null, true) else null
                    }
                }.getOrElse {
                    // An exception from either branch is logged and turned into null, and the
                    // caller goes on recording without focus.
                    Log.w("VoiceAudioCapture", "媒体 duck 音频焦点申请失败", it)
                    null
                }
            }
        }
    }

    /**
     * 构造一个录音会话。所有音频源都初始化失败时先释放音频焦点，再抛出 [IllegalStateException]。
     */
    @Throws(IllegalStateException::class)
    fun open(context: Context, sampleRate: Int, bufferSizeInBytes: Int): Session {
        // 焦点先行：让音乐 duck
        val leaseHandle = FocusLease.acquire(context)

        // 逐源尝试，第一个初始化成功的就用；VOICE_COMMUNICATION 不可用时退到 VOICE_RECOGNITION
        var record: AudioRecord? = null
        // Stays 0 unless a source initializes; it is used only in the log line below.
        var audioSource = 0
        var lastError: Throwable? = null
        // VOICE_COMMUNICATION is tried first and VOICE_RECOGNITION is the only fallback. For
        // example, if the first build throws, its error is kept, that attempt is cleaned up and
        // the second source is tried. If both fail, record ends up null and lastError holds the
        // most recent exception.
        for (source in intArrayOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION)) {
            record = runCatching {
                // 显式指定单声道 16bit PCM
                val audioFormat = AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
                AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build()
            }.onFailure { lastError = it }.getOrNull()
            // build() can return a record whose state is not STATE_INITIALIZED; such a record is
            // treated as a failure, just like a thrown exception.
            if (record != null && record.state == AudioRecord.STATE_INITIALIZED) {
                audioSource = source
                break
            }
            // The rejected record is released before the next source is tried, so its native
            // resources are not left held.
            runCatching { record?.release() }
            record = null
        }
        // When both sources fail, the focus acquired above is released before throwing, so other
        // audio stops being ducked.
        val audioRecord = record ?: run {
            leaseHandle?.release()
            // lastError is null if both builds returned uninitialized records without throwing.
            throw IllegalStateException("语音录音初始化失败", lastError)
        }

        // 给录音 audioSession 挂硬件效果。允许单个效果不可用（isAvailable 检查），不影响主流程
        val sessionId = audioRecord.audioSessionId
        val effects = ArrayList<AudioEffect>(3)
        // An effect joins the list only if it is available and create neither throws nor returns
        // null. A failed setEnabled(true) still keeps the effect in the list, so close() releases
        // it.
        if (AcousticEchoCanceler.isAvailable()) {
            runCatching { AcousticEchoCanceler.create(sessionId) }
                .getOrNull()
                ?.also { runCatching { it.setEnabled(true) } }
                ?.let(effects::add)
        }
        if (NoiseSuppressor.isAvailable()) {
            runCatching { NoiseSuppressor.create(sessionId) }
                .getOrNull()
                ?.also { runCatching { it.setEnabled(true) } }
                ?.let(effects::add)
        }
        if (AutomaticGainControl.isAvailable()) {
            runCatching { AutomaticGainControl.create(sessionId) }
                .getOrNull()
                ?.also { runCatching { it.setEnabled(true) } }
                ?.let(effects::add)
        }

        // Logs the chosen source constant and which effect types were actually attached, as read
        // back from the list.
        Log.i(
            "VoiceAudioCapture",
            "音频输入已创建 source=$audioSource aec=${effects.any { it is AcousticEchoCanceler }} ns=${effects.any { it is NoiseSuppressor }} agc=${effects.any { it is AutomaticGainControl }}",
        )
        // The Session takes ownership of the record, the effects and the lease; the caller must
        // call close() to release them.
        return Session(audioRecord, effects, leaseHandle)
    }
}
