/*
 * Reduces the voice model manifest to a small Snapshot of which known ASR models, wake word assets
 * and matching runtime are present, caches it in the companion, and corrects stored selections the
 * snapshot no longer supports. refresh() writes cachedSnapshot, and filterAvailable reads that
 * cache to hide WAKE until a snapshot reports it ready, which means WAKE stays hidden before any
 * successful refresh.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaRuntimeManager
import com.ixvelia.remotecontrol.backend.EventTracker

/**
 * 把语音模型清单里的本地语音资产（ASR 模型 / KWS 唤醒词 / sherpa 运行时）
 * 缩成"语音入口可不可用"的最小快照；唤醒模式不可用时自动回落到持续模式。
 *
 * 不负责下载。
 */
class VoiceModelAvailability private constructor() {

    data class Snapshot(
        val asrModelIds: Set<String>,
        val wakeWordAvailable: Boolean,
        val runtimeAvailable: Boolean
    ) {
        val isWakeReady: Boolean
            get() = runtimeAvailable && wakeWordAvailable
    }

    suspend fun refresh(context: Context, forceRefresh: Boolean): Snapshot? {
        // 拉不到 manifest 时退回上一份缓存。
        val manifest = EventTracker.fetchVoiceModelManifest(context, forceRefresh) ?: return cachedSnapshot
        // Only ASR asset ids that the catalog also recognizes are kept.
        val asrReady = manifest.findAssets("ASR")
            .mapNotNull { AsrModelCatalog.findById(it.modelId)?.modelId }
            .toSet()
        val keywordsReady = manifest.findAsset("KWS") != null
        // The runtime counts as ready only if its asset id equals the one SherpaRuntimeManager
        // reports.
        val runtimeReady = manifest.findAssets("SHERPA_RUNTIME")
            .any { it.modelId == SherpaRuntimeManager.getRuntimeId() }
        val snapshot = Snapshot(
            asrModelIds = asrReady,
            wakeWordAvailable = keywordsReady,
            runtimeAvailable = runtimeReady
        )
        cachedSnapshot = snapshot
        // 选中的模型被移除时回落到第一个可用项。
        val current = AsrPreferences.getSelectedModelId(context)
        // An empty ASR set leaves the selection untouched. Otherwise a selection outside the set
        // is replaced by the set's first id.
        if (asrReady.isNotEmpty() && current !in asrReady) {
            AsrPreferences.setSelectedModelId(context, asrReady.first())
        }
        // A stored WAKE mode is switched to CONTINUOUS when either the runtime or the wake word
        // asset is missing.
        if (!snapshot.isWakeReady &&
            VoiceInteractionPreferences.getMode(context) == VoiceInteractionMode.WAKE
        ) {
            VoiceInteractionPreferences.setMode(context, VoiceInteractionMode.CONTINUOUS)
        }
        return snapshot
    }

    companion object {
        val instance = VoiceModelAvailability()

        @Volatile
        var cachedSnapshot: Snapshot? = null

        fun filterAvailable(modes: Array<VoiceInteractionMode>): Array<VoiceInteractionMode> {
            val snapshot = cachedSnapshot
            return modes.filter { it != VoiceInteractionMode.WAKE || snapshot?.isWakeReady == true }.toTypedArray()
        }
    }
}
