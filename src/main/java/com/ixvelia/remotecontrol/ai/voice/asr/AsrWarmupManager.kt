/*
 * Keeps at most one sherpa-onnx engine alive between recognition sessions, guarded by one lock.
 * warmUp creates an engine only when none is held. retain parks an engine after use and schedules
 * its release on the main looper. takeEngine hands the engine to the caller and cancels that
 * release.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context
import android.os.Handler
import android.os.Looper

object AsrWarmupManager {
    private val lock = Any()
    private var engine: SherpaOnnxAsrEngine? = null
    private val handler = Handler(Looper.getMainLooper())
    private var releaseTask: ReleaseTask? = null

    fun warmUp(context: Context) {
        synchronized(lock) {
            if (engine != null) return

            val newEngine = AsrEngineFactory.createSherpaOnnxIfAvailable(context)
                ?: return

            engine = newEngine
            newEngine.prewarmRecognizerAsync()
        }
    }

    fun retain(newEngine: SherpaOnnxAsrEngine) {
        synchronized(lock) {
            releaseTask?.let { pendingTask -> handler.removeCallbacks(pendingTask) }
            // A different engine already held is released, while re-retaining the same engine
            // keeps it.
            engine?.takeIf { it !== newEngine }?.release()
            engine = newEngine
            val task = ReleaseTask(newEngine)
            releaseTask = task
            // Release the retained engine after five idle minutes
            handler.postDelayed(task, 5 * 60 * 1000L)
        }
    }

    fun takeEngine(): SherpaOnnxAsrEngine? {
        synchronized(lock) {
            releaseTask?.let { pendingTask -> handler.removeCallbacks(pendingTask) }
            releaseTask = null
            // Ownership passes to the caller, so a later warmUp creates a fresh engine.
            return engine.also { engine = null }
        }
    }

    private class ReleaseTask(private val target: SherpaOnnxAsrEngine) : Runnable {
        override fun run() {
            var shouldRelease = false
            synchronized(lock) {
                // The task skips the release if the engine was taken or replaced after it was
                // queued.
                if (engine === target) {
                    engine = null
                    releaseTask = null
                    shouldRelease = true
                }
            }
            if (shouldRelease) {
                // The release runs outside the lock.
                target.release()
            }
        }
    }
}
