/*
 * Downloads the on-device voice assets: either a speech recognition model or the wake-word model,
 * each preceded by the Sherpa runtime for this device's ABI. Each start call fetches a fresh
 * manifest, downloads the runtime, then downloads the model. Progress snapshots from each manager
 * are turned into one Snapshot type and published on state. Only one job runs at a time: the start
 * methods are synchronized and refuse while a job is active, and cancelDownload stops it. Errors
 * end in a FAILED snapshot, while cancellation emits CANCELLED and is rethrown.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelManager
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaRuntimeManager
import com.ixvelia.remotecontrol.ai.voice.asr.WakeWordModelManager
import com.ixvelia.remotecontrol.backend.EventTracker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object VoiceModelDownloadCoordinator {
    enum class Kind {
        ASR,
        WAKE,
    }

    enum class Status {
        IDLE,
        DOWNLOADING,
        INSTALLING,
        READY,
        FAILED,
        CANCELLED,
    }

    /**
     * A totalBytes of -1 (the default) means the size is unknown. Cancelled and failed snapshots
     * keep the byte defaults, so they carry no progress.
     */
    data class Snapshot(
        val kind: Kind,
        val status: Status,
        val modelId: String? = null,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L,
        val message: String,
    ) {
        /**
         * Downloaded bytes are capped at the total before scaling. Downloaded 50 of 200 gives 25,
         * and downloaded 250 of 200 gives 100. If the total is 0 or negative, the result is null.
         */
        val progressPercent: Int?
            get() = if (totalBytes > 0L) ((downloadedBytes.coerceAtMost(totalBytes) * 100L) / totalBytes).toInt() else null
    }

    /**
     * SupervisorJob lets one failed child end without cancelling the scope, so later downloads can
     * still be launched here. IO suits the network and disk work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until the first download publishes a snapshot, then always holds the latest one
     * from either kind.
     */
    private val mutableState = MutableStateFlow<Snapshot?>(null)
    /**
     * Read and written only inside the synchronized methods. A finished job is not cleared, so
     * activity is checked with isActive rather than null.
     */
    private var downloadJob: Job? = null

    val state: StateFlow<Snapshot?> = mutableState.asStateFlow()

    /**
     * 下载由应用级协程作用域托管，这里持有下载任务的唯一引用。
     */
    @Synchronized
    fun startAsr(
        context: Context,
        requestedSpec: AsrModelCatalog.ModelSpec,
    ): Boolean {
        // The launched coroutine captures only the application context, never the caller's
        // context.
        val appContext = context.applicationContext
        // Snapshots from the runtime phase and from the catch blocks use this cache directory name
        // as modelId. The saved preference uses requestedSpec.modelId instead.
        val modelId = AsrModelCatalog.cacheDirName(requestedSpec)
        // Here a second request is refused rather than replacing the running one. The caller sees
        // false and a busy snapshot.
        if (downloadJob?.isActive == true) {
            emitBusy(currentState = mutableState.value, modelId = modelId)
            return false
        }
        // At this point any old job has already finished, so this mostly drops the stale
        // reference.
        cancelPreviousLocked()
        downloadJob = scope.launch {
            try {
                // forceRefresh makes every attempt read the current server manifest, so asset
                // lists and runtime ids are up to date.
                val manifest = EventTracker.fetchVoiceModelManifest(appContext, forceRefresh = true)
                    ?: error("未获取到语音资源清单，请稍后重试")
                // The runtime asset must match this device's runtime id. Any other ABI build is
                // ignored.
                val runtime = manifest.findAssets("SHERPA_RUNTIME").firstOrNull {
                    it.modelId == SherpaRuntimeManager.getRuntimeId()
                } ?: error("服务器暂未提供本机 ABI 的 Sherpa 运行库")
                val runtimeResult = SherpaRuntimeManager.download(appContext, runtime, object : SherpaRuntimeManager.Listener {
                    override fun onSnapshot(snapshot: SherpaRuntimeManager.Snapshot) {
                        mutableState.value = Snapshot(
                            kind = Kind.ASR,
                            status = snapshot.status.toCoordinatorStatus(),
                            modelId = modelId,
                            downloadedBytes = snapshot.downloadedBytes,
                            totalBytes = snapshot.totalBytes,
                            message = snapshot.message ?: "正在准备 Sherpa 运行库",
                        )
                    }
                })
                // A failed Result is rethrown so the generic catch below reports FAILED with its
                // message. The model download is never attempted after a runtime failure.
                if (runtimeResult.isFailure) {
                    throw runtimeResult.exceptionOrNull() ?: IllegalStateException("Sherpa 运行库下载失败")
                }
                // The requested spec only supplies the id and display name. The files actually
                // downloaded come from the server's asset, converted into a spec.
                val serverAsrSpec = manifest.findAssets("ASR")
                    .firstOrNull { it.modelId == requestedSpec.modelId }
                    ?.let(AsrModelCatalog::specFromAsset)
                    ?: error("服务器暂未提供${requestedSpec.displayName}下载清单")
                val result = AsrModelManager.download(appContext, serverAsrSpec, object : AsrModelManager.Listener {
                    override fun onSnapshot(snapshot: AsrModelManager.Snapshot) {
                        // Unlike the runtime phase, this takes modelId from the manager's
                        // snapshot.
                        mutableState.value = Snapshot(
                            kind = Kind.ASR,
                            status = snapshot.status.toCoordinatorStatus(),
                            modelId = snapshot.modelId,
                            downloadedBytes = snapshot.downloadedBytes,
                            totalBytes = snapshot.totalBytes,
                            message = snapshot.message ?: "正在准备本地语音包",
                        )
                    }
                })
                if (result.isFailure) {
                    throw result.exceptionOrNull() ?: IllegalStateException("本地语音包下载失败")
                }
                // The selection is saved only after both the runtime and the model succeed.
                // Failure or cancellation leaves the previous selection in place.
                AsrPreferences.setSelectedModelId(appContext, requestedSpec.modelId)
            } catch (cancelled: CancellationException) {
                mutableState.value = Snapshot(
                    kind = Kind.ASR,
                    status = Status.CANCELLED,
                    modelId = modelId,
                    message = "下载已取消",
                )
                // Rethrowing lets the coroutine finish as cancelled instead of as completed
                // normally.
                throw cancelled
            } catch (error: Throwable) {
                mutableState.value = Snapshot(
                    kind = Kind.ASR,
                    status = Status.FAILED,
                    modelId = modelId,
                    message = error.message ?: "下载失败",
                )
            }
        }
        // True only means a job was launched. The outcome arrives through state.
        return true
    }

    @Synchronized
    fun startWake(context: Context): Boolean {
        val appContext = context.applicationContext
        if (downloadJob?.isActive == true) {
            emitBusy(currentState = mutableState.value, modelId = WakeWordModelManager.WAKE_MODEL_ID)
            return false
        }
        cancelPreviousLocked()
        downloadJob = scope.launch {
            try {
                val manifest = EventTracker.fetchVoiceModelManifest(appContext, forceRefresh = true)
                    ?: error("未获取到语音资源清单，请稍后重试")
                val runtime = manifest.findAssets("SHERPA_RUNTIME").firstOrNull {
                    it.modelId == SherpaRuntimeManager.getRuntimeId()
                } ?: error("服务器暂未提供本机 ABI 的 Sherpa 运行库")
                val runtimeResult = SherpaRuntimeManager.download(appContext, runtime, object : SherpaRuntimeManager.Listener {
                    override fun onSnapshot(snapshot: SherpaRuntimeManager.Snapshot) {
                        mutableState.value = Snapshot(
                            kind = Kind.WAKE,
                            status = snapshot.status.toCoordinatorStatus(),
                            modelId = WakeWordModelManager.WAKE_MODEL_ID,
                            downloadedBytes = snapshot.downloadedBytes,
                            totalBytes = snapshot.totalBytes,
                            message = snapshot.message ?: "正在准备 Sherpa 运行库",
                        )
                    }
                })
                if (runtimeResult.isFailure) {
                    throw runtimeResult.exceptionOrNull() ?: IllegalStateException("Sherpa 运行库下载失败")
                }
                // The wake model is a single asset, so no catalog conversion or id matching
                // happens.
                val asset = manifest.findAsset("KWS") ?: error("未获取到唤醒模型清单，请稍后重试")
                val result = WakeWordModelManager.download(appContext, asset, object : WakeWordModelManager.Listener {
                    override fun onSnapshot(snapshot: WakeWordModelManager.Snapshot) {
                        // No modelId is passed, so model-phase wake snapshots leave it null, while
                        // runtime-phase ones carry WAKE_MODEL_ID.
                        mutableState.value = Snapshot(
                            kind = Kind.WAKE,
                            status = snapshot.status.toCoordinatorStatus(),
                            downloadedBytes = snapshot.downloadedBytes,
                            totalBytes = snapshot.totalBytes,
                            message = snapshot.message ?: "正在准备唤醒包",
                        )
                    }
                })
                if (result.isFailure) {
                    throw result.exceptionOrNull() ?: IllegalStateException("唤醒包下载失败")
                }
            } catch (cancelled: CancellationException) {
                // Wake cancelled and failed snapshots carry no modelId.
                mutableState.value = Snapshot(Kind.WAKE, Status.CANCELLED, message = "下载已取消")
                throw cancelled
            } catch (error: Throwable) {
                mutableState.value = Snapshot(Kind.WAKE, Status.FAILED, message = error.message ?: "下载失败")
            }
        }
        return true
    }

    @Synchronized
    fun cancelDownload() {
        // The job emits its CANCELLED snapshot only once cancellation reaches it. Until then state
        // can still show the last progress.
        downloadJob?.cancel()
        downloadJob = null
    }

    /**
     * Called only from the synchronized start methods, so it runs under the object's lock.
     */
    private fun cancelPreviousLocked() {
        downloadJob?.cancel()
        downloadJob = null
    }

    /**
     * If a download or install is already showing, the snapshot is reused unchanged. Otherwise the
     * kind is copied from the current state, or is ASR when state is null. For example, a READY
     * wake snapshot plus a rejected startAsr becomes a DOWNLOADING snapshot with kind WAKE and the
     * ASR cache name.
     */
    private fun emitBusy(currentState: Snapshot?, modelId: String) {
        mutableState.value = if (currentState?.status == Status.DOWNLOADING || currentState?.status == Status.INSTALLING) {
            currentState
        } else {
            // 旧协程被取消但尚未发出取消快照时，立即用忙状态接管，避免进度条停在旧百分比。
            Snapshot(
                kind = currentState?.kind ?: Kind.ASR,
                status = Status.DOWNLOADING,
                modelId = modelId,
                message = "正在准备下载",
            )
        }
    }

    /**
     * Each manager's status maps to the same name here. Only the ASR manager also has IDLE.
     */
    private fun SherpaRuntimeManager.Status.toCoordinatorStatus(): Status {
        return when (this) {
            SherpaRuntimeManager.Status.DOWNLOADING -> Status.DOWNLOADING
            SherpaRuntimeManager.Status.INSTALLING -> Status.INSTALLING
            SherpaRuntimeManager.Status.READY -> Status.READY
            SherpaRuntimeManager.Status.FAILED -> Status.FAILED
            SherpaRuntimeManager.Status.CANCELLED -> Status.CANCELLED
        }
    }

    private fun AsrModelManager.Status.toCoordinatorStatus(): Status {
        return when (this) {
            AsrModelManager.Status.IDLE -> Status.IDLE
            AsrModelManager.Status.DOWNLOADING -> Status.DOWNLOADING
            AsrModelManager.Status.INSTALLING -> Status.INSTALLING
            AsrModelManager.Status.READY -> Status.READY
            AsrModelManager.Status.FAILED -> Status.FAILED
            AsrModelManager.Status.CANCELLED -> Status.CANCELLED
        }
    }

    private fun WakeWordModelManager.Status.toCoordinatorStatus(): Status {
        return when (this) {
            WakeWordModelManager.Status.DOWNLOADING -> Status.DOWNLOADING
            WakeWordModelManager.Status.INSTALLING -> Status.INSTALLING
            WakeWordModelManager.Status.READY -> Status.READY
            WakeWordModelManager.Status.FAILED -> Status.FAILED
            WakeWordModelManager.Status.CANCELLED -> Status.CANCELLED
        }
    }
}
