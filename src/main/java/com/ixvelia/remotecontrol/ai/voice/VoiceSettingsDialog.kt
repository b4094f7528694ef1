/*
 * Builds a bottom-sheet dialog where the user picks a speech recognition engine and downloads,
 * selects or cancels offline recognition models and the wake-word package. show inflates the
 * layout, styles and wires the rows and buttons, and defines a local refreshViews that redraws
 * everything from the cached availability snapshot, stored preferences, installed-model checks and
 * the shared download coordinator's live state. bindModelRow renders one catalog model's status
 * line and button, and onModelAction decides on each tap whether to cancel a running download,
 * switch to an installed model or start a download. The dialog first fills from cache, then
 * refreshes availability in a coroutine that dismissal cancels.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelManager
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaRuntimeManager
import com.ixvelia.remotecontrol.ai.voice.asr.WakeWordModelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 统一语音模型设置面板。
 * 将识别引擎切换、离线模型下载和唤醒词资源收拢到同一处。
 */
object VoiceSettingsDialog {

    /**
     * Returns the dialog already shown; onEngineSelected runs after an engine row tap has been
     * saved, while onModelChanged runs only when a download has actually started.
     */
    fun show(
            context: Context,
            onEngineSelected: (AsrPreferences.Engine) -> Unit,
            onModelChanged: () -> Unit
    ): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val content = LayoutInflater.from(context).inflate(R.layout.dialog_ai_voice_settings, null)
        dialog.setContentView(content)
        dialog.setCanceledOnTouchOutside(true)

        val tvCurrentEngine = content.findViewById<TextView>(R.id.tvVoiceCurrentEngine)
        val tvCurrentStatus = content.findViewById<TextView>(R.id.tvVoiceCurrentStatus)
        val tvLiteStatus = content.findViewById<TextView>(R.id.tvLiteModelStatus)
        val tvLargeStatus = content.findViewById<TextView>(R.id.tvLargeModelStatus)
        val tvWakeStatus = content.findViewById<TextView>(R.id.tvWakeModelStatus)
        val btnLite = content.findViewById<Button>(R.id.btnDownloadLiteModel)
        val btnLarge = content.findViewById<Button>(R.id.btnDownloadLargeModel)
        val btnWake = content.findViewById<Button>(R.id.btnDownloadWakeModel)
        val rowLite = content.findViewById<View>(R.id.rowLiteModel)
        val rowLarge = content.findViewById<View>(R.id.rowLargeModel)
        val rowWake = content.findViewById<View>(R.id.rowWakeModel)
        // Clearing backgroundTintList keeps the theme from tinting the custom drawable, and a null
        // stateListAnimator drops the pressed elevation effect; minWidth converts 72 dp to pixels,
        // so at density 2.0 it becomes 144 px.
        listOf(btnLite, btnLarge, btnWake).forEach { button ->
            button.backgroundTintList = null
            button.background =
                    ContextCompat.getDrawable(context, R.drawable.bg_ai_voice_action)
            button.setTextColor(ContextCompat.getColor(context, R.color.ai_primary))
            button.minWidth = (72 * context.resources.displayMetrics.density).toInt()
            button.stateListAnimator = null
        }

        // 引擎选择行
        val systemRow = content.findViewById<View>(R.id.rowVoiceSystem)
        val autoRow = content.findViewById<View>(R.id.rowVoiceAuto)
        val localRow = content.findViewById<View>(R.id.rowVoiceLocal)
        // Engine-to-row map used both for click wiring and for the selection highlight; marks
        // holds the matching indicator text per engine.
        val rows =
                mapOf(
                        AsrPreferences.Engine.SYSTEM to systemRow,
                        AsrPreferences.Engine.AUTO to autoRow,
                        AsrPreferences.Engine.LOCAL to localRow
                )
        val marks =
                mapOf(
                        AsrPreferences.Engine.SYSTEM to
                                content.findViewById<TextView>(R.id.tvVoiceSystemMark),
                        AsrPreferences.Engine.AUTO to
                                content.findViewById<TextView>(R.id.tvVoiceAutoMark),
                        AsrPreferences.Engine.LOCAL to
                                content.findViewById<TextView>(R.id.tvVoiceLocalMark)
                )

        // Local function that captures the views above and rereads every source on each call, so
        // it can safely run on open, after the background refresh, and after any engine or model
        // tap.
        fun refreshViews() {
            val snap = VoiceModelAvailability.cachedSnapshot
            // A null snapshot, an unavailable runtime or a model id missing from the snapshot all
            // hide that model's row.
            fun ready(id: String) = snap != null &&
                    snap.runtimeAvailable && id in snap.asrModelIds
            // AUTO and LOCAL rows appear only when at least one recognition model is usable; the
            // SYSTEM row is never hidden here.
            val anyAsr = snap != null && snap.runtimeAvailable && snap.asrModelIds.isNotEmpty()
            rows[AsrPreferences.Engine.AUTO]?.let {
                it.visibility = if (anyAsr) View.VISIBLE else View.GONE
            }
            rows[AsrPreferences.Engine.LOCAL]?.let {
                it.visibility = if (anyAsr) View.VISIBLE else View.GONE
            }
            rowLite.visibility = if (ready(AsrModelCatalog.liteModel.modelId)) View.VISIBLE else View.GONE
            rowLarge.visibility = if (ready(AsrModelCatalog.largeModel.modelId)) View.VISIBLE else View.GONE
            rowWake.visibility = if (snap != null && snap.isWakeReady) View.VISIBLE else View.GONE

            val currentEngineValue = AsrPreferences.getEngine(context)
            tvCurrentEngine.text =
                    when (currentEngineValue) {
                        AsrPreferences.Engine.SYSTEM -> "系统语音"
                        AsrPreferences.Engine.LOCAL -> "仅本地语音"
                        AsrPreferences.Engine.AUTO -> "自动（本地优先）"
                    }

            // An installed model's id wins over the stored selection, so the status reflects what
            // is on disk.
            val installedModel = AsrModelManager.findInstalledSpec(context)
            val selectedModelId =
                    installedModel?.modelId
                            ?: AsrPreferences.getSelectedModelId(context)
            val abi = SherpaRuntimeManager.getSupportedAbi()
            // When no supported ABI is reported, an empty string is passed instead of null.
            val runtimeReady = SherpaRuntimeManager.isRuntimeReady(context, abi ?: "")
            val wakeInstalled = WakeWordModelManager.isInstalled(context, null)
            tvCurrentStatus.text =
                    "当前模型：${installedModel?.displayName ?: "未安装"}  · 运行库：${if (runtimeReady) "已就绪" else "未安装"}"
            tvWakeStatus.text =
                    when {
                        !wakeInstalled -> "未安装 · 唤醒模式需要下载（约32MB）"
                        runtimeReady -> "已安装 · 唤醒模式可用"
                        else -> "已安装 · 还需准备本地语音组件"
                    }
            btnWake.text =
                    when {
                        !wakeInstalled -> "下载"
                        runtimeReady -> "已安装"
                        else -> "准备"
                    }
            // The wake button is disabled only when the package is installed and the runtime is
            // ready; otherwise a tap can download or prepare.
            btnWake.isEnabled = !wakeInstalled || !runtimeReady

            val liveState = VoiceModelDownloadCoordinator.state.value
            bindModelRow(
                    context = context,
                    spec = AsrModelCatalog.liteModel,
                    statusView = tvLiteStatus,
                    actionButton = btnLite,
                    selectedModelId = selectedModelId,
                    state = liveState,
                    runtimeReady = runtimeReady
            )
            bindModelRow(
                    context = context,
                    spec = AsrModelCatalog.largeModel,
                    statusView = tvLargeStatus,
                    actionButton = btnLarge,
                    selectedModelId = selectedModelId,
                    state = liveState,
                    runtimeReady = runtimeReady
            )
            // Runs after the static wake text is set so an in-progress wake download overrides it
            // and turns the button into an enabled cancel action.
            if (
                    liveState != null &&
                            liveState.kind ==
                                    VoiceModelDownloadCoordinator.Kind.WAKE &&
                            (liveState.status ==
                                    VoiceModelDownloadCoordinator.Status.DOWNLOADING ||
                                    liveState.status ==
                                            VoiceModelDownloadCoordinator.Status.INSTALLING)
            ) {
                // A null progress gives no suffix; a progress of 37 gives " 37%".
                val percent =
                        liveState.progressPercent?.let { " $it%" } ?: ""
                tvWakeStatus.text = "唤醒包下载中$percent · 可取消"
                btnWake.text = "取消"
                btnWake.isEnabled = true
            }

            // Exactly one row, the saved engine, gets the selected background and a filled mark;
            // the others get the plain drawable and a hollow mark.
            rows.forEach { (engine, row) ->
                val selected = engine == currentEngineValue
                row.background = context.getDrawable(
                        if (selected) R.drawable.bg_ai_voice_option_selected
                        else R.drawable.bg_ai_voice_option
                )
                marks[engine]?.text = if (selected) "●" else "○"
            }
        }

        // The tap saves the engine first, then notifies the caller, then redraws, so the highlight
        // matches what was persisted.
        rows.forEach { (engine, row) ->
            row.setOnClickListener {
                AsrPreferences.setEngine(context, engine)
                onEngineSelected(engine)
                refreshViews()
            }
        }

        // refreshViews is passed as a function reference so onModelAction can redraw the dialog
        // without holding its views.
        btnLite.setOnClickListener {
            onModelAction(
                    context = context,
                    onModelChanged = onModelChanged,
                    refreshViews = ::refreshViews,
                    dialog = dialog,
                    modelId = AsrModelCatalog.liteModel.modelId
            )
        }
        btnLarge.setOnClickListener {
            onModelAction(
                    context = context,
                    onModelChanged = onModelChanged,
                    refreshViews = ::refreshViews,
                    dialog = dialog,
                    modelId = AsrModelCatalog.largeModel.modelId
            )
        }
        // The wake button reuses the shared handler with WAKE_MODEL_ID, which onModelAction treats
        // as having no catalog spec.
        btnWake.setOnClickListener {
            onModelAction(
                    context = context,
                    onModelChanged = onModelChanged,
                    refreshViews = ::refreshViews,
                    dialog = dialog,
                    modelId = WakeWordModelManager.WAKE_MODEL_ID
            )
        }
        content.findViewById<ImageButton>(R.id.btnVoiceSettingsClose)
                .setOnClickListener { dialog.dismiss() }

        // 先用缓存快速填充一次，再在后台刷新可用性后更新
        refreshViews()
        // Main.immediate keeps the second refreshViews on the main thread after the suspending
        // refresh; the scope itself is not tied to any lifecycle, so the dismiss listener
        // cancelling this job is what stops it.
        val refreshJob =
                CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                    VoiceModelAvailability.instance.refresh(context, true)
                    refreshViews()
                }
        // Cancelling stops the pending redraw from touching the views of a dismissed dialog.
        dialog.setOnDismissListener { refreshJob.cancel() }
        // On show, the content fades in from transparent while sliding up 82 px over 160 ms.
        dialog.setOnShowListener {
            content.alpha = 0f
            content.translationY = 82f
            content.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(160L)
                    .setInterpolator(android.view.animation.DecelerateInterpolator())
                    .start()
        }
        // Window attributes are applied after show; the height is 84% of the screen, so 2400 px
        // gives 2016 px.
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.42f)
            setGravity(Gravity.BOTTOM)
            setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    (context.resources.displayMetrics.heightPixels * 0.84f).toInt()
            )
        }

        return dialog
    }

    /**
     * An ASR download or install in progress for this exact model takes precedence and returns
     * early; otherwise the row shows either the installed state or the download size.
     */
    private fun bindModelRow(
            context: Context,
            spec: AsrModelCatalog.ModelSpec,
            statusView: TextView,
            actionButton: Button,
            selectedModelId: String,
            state: VoiceModelDownloadCoordinator.Snapshot?,
            runtimeReady: Boolean
    ) {
        if (
                state != null &&
                        state.kind == VoiceModelDownloadCoordinator.Kind.ASR &&
                        state.modelId == spec.modelId
        ) {
            // Statuses other than downloading or installing fall through to the normal installed
            // or not-installed rendering.
            when (state.status) {
                VoiceModelDownloadCoordinator.Status.DOWNLOADING,
                VoiceModelDownloadCoordinator.Status.INSTALLING -> {
                    val percent =
                            state.progressPercent?.let { " $it%" } ?: ""
                    statusView.text =
                            if (
                                    state.status ==
                                            VoiceModelDownloadCoordinator.Status.INSTALLING
                            ) "正在校验并安装"
                            else "下载中$percent · 可取消"
                    actionButton.text = "取消"
                    actionButton.isEnabled = true
                    return
                }
                else -> Unit
            }
        }
        val installed = AsrModelManager.isVersionInstalled(context, spec)
        if (installed) {
            val selected = selectedModelId == spec.modelId
            statusView.text =
                    when {
                        !runtimeReady -> "已安装 · 还需下载运行库"
                        selected -> "已安装 · 当前使用"
                        else -> "已安装 · 可切换"
                    }
            actionButton.text = when {
                !runtimeReady -> "准备"
                selected -> "使用中"
                else -> "使用"
            }
            // The button is disabled only for the model already in use with a ready runtime; a
            // "准备" tap reaches onModelAction, which then starts the coordinator's ASR flow for
            // this spec.
            actionButton.isEnabled = !(runtimeReady && selected)
        } else {
            // Ceiling division to MiB: adding 1,048,575 before dividing rounds up, so 1,048,577
            // bytes shows 2 MB, exactly 1,048,576 shows 1, and zero shows 0.
            val downloadMb = (spec.estimatedDownloadBytes + 1_048_575L) / 1_048_576L
            // The runtime size is shown only when the estimate is positive; zero or a negative
            // value leaves it out of the status text.
            val runtimeMb =
                    spec.estimatedRuntimeBytes
                            .takeIf { it > 0L }
                            ?.let { (it + 1_048_575L) / 1_048_576L }
            statusView.text =
                    if (runtimeMb != null) "未安装 · 下载约${downloadMb}MB · 运行约${runtimeMb}MB"
                    else "未安装 · 下载约${downloadMb}MB"
            actionButton.text = "下载"
            actionButton.isEnabled = true
        }
    }

    /**
     * Checks run in a fixed order: cancel an active matching download, else switch to an installed
     * model when the runtime is ready, else start a download and close the dialog.
     */
    private fun onModelAction(
            context: Context,
            onModelChanged: () -> Unit,
            refreshViews: () -> Unit,
            dialog: Dialog,
            modelId: String
    ) {
        val state = VoiceModelDownloadCoordinator.state.value
        // The wake row has no catalog entry: its button starts or cancels the wake download.
        val isWake = modelId == WakeWordModelManager.WAKE_MODEL_ID
        // For the wake row any active WAKE download matches, while an ASR row matches only its own
        // model id, so one model's button cannot cancel another's download.
        if (
                state != null &&
                        (if (isWake) state.kind == VoiceModelDownloadCoordinator.Kind.WAKE
                        else state.kind == VoiceModelDownloadCoordinator.Kind.ASR &&
                                state.modelId == modelId) &&
                        (state.status ==
                                VoiceModelDownloadCoordinator.Status.DOWNLOADING ||
                                state.status ==
                                        VoiceModelDownloadCoordinator.Status
                                                .INSTALLING)
        ) {
            VoiceModelDownloadCoordinator.cancelDownload()
            refreshViews()
            return
        }
        // The elvis applies to the catalog lookup, so an unknown ASR id returns silently, while
        // the wake id yields a null spec.
        val spec = if (isWake) null else AsrModelCatalog.findById(modelId) ?: return
        // Selecting needs both the installed version and a ready runtime; an installed model
        // without the runtime falls through to a download start.
        if (
                spec != null && AsrModelManager.isVersionInstalled(context, spec) &&
                        SherpaRuntimeManager.isRuntimeReady(
                                context,
                                SherpaRuntimeManager.getSupportedAbi().orEmpty()
                        )
        ) {
            AsrPreferences.setSelectedModelId(context, modelId)
            // Choosing a local model while the engine is SYSTEM moves it to AUTO so the selected
            // model is actually used.
            if (AsrPreferences.getEngine(context) == AsrPreferences.Engine.SYSTEM) {
                AsrPreferences.setEngine(context, AsrPreferences.Engine.AUTO)
            }
            refreshViews()
            return
        }
        // A false result means nothing started; the dialog then stays open without a redraw or
        // callback.
        val started =
                if (spec == null) VoiceModelDownloadCoordinator.startWake(context)
                else VoiceModelDownloadCoordinator.startAsr(context, spec)
        if (!started) return
        // The caller is notified before dismissal; progress continues in the coordinator after the
        // dialog closes.
        onModelChanged()
        refreshViews()
        dialog.dismiss()
    }
}
