/*
 * An invisible activity that checks the prerequisites for voice input and, if they are met, starts
 * VoiceListeningService. Each onResume first ensures the record-audio permission is granted,
 * requesting it through MicrophonePermissionDisclosure if needed. It then resolves the voice mode
 * and checks that mode's model, download and recognizer state, showing a settings dialog when
 * something is missing. The started and permissionRequested flags stop repeated resumes, such as
 * after the permission prompt closes, from asking twice or starting the service twice. Errors are
 * published to VoiceAssistantStateStore, and every path ends by finishing the task after a delay
 * or on dialog dismissal.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelManager
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaOnnxAsrEngine
import com.ixvelia.remotecontrol.ai.voice.asr.WakeWordModelManager
import com.ixvelia.remotecontrol.utils.MicrophonePermissionDisclosure
import java.util.Locale

/**
 * 语音启动中转 Activity（无 UI）。
 *
 * 检查麦克风权限和语音识别能力后，从前台启动 VoiceListeningService。
 */
class VoiceStartActivity : Activity() {

    /**
     * Set only by startVoiceService. Once true, onResume skips every check, so the service is
     * started at most once per activity instance.
     */
    private var started = false
    private var errorDialog: AlertDialog? = null
    /**
     * Set before the permission prompt and cleared when the result arrives or the request throws.
     * It stops the onResume that follows the system dialog from prompting again.
     */
    private var permissionRequested = false
    /**
     * Runs the delayed finishAndRemoveTask calls posted by reportError and startVoiceService.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏切换动画
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Drops any pending delayed finish, so it cannot run against an already destroyed
        // activity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        overridePendingTransition(0, 0)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the record-audio request made in onResume is handled here. Results for other
        // request codes are left to super.
        if (requestCode != PERMISSION_REQUEST_RECORD_AUDIO_VOICE) return

        permissionRequested = false
        // Only one permission is requested, so index 0 is RECORD_AUDIO. An empty result array
        // counts as a denial and goes to reportError.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceService()
        } else {
            reportError("需要麦克风权限才能使用语音通话")
        }
    }

    override fun onResume() {
        super.onResume()
        // After a successful start, returning to this activity, for example from the settings
        // dialog, does nothing further.
        if (started) return

        val hasRecordPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // This branch always returns, whether or not a prompt was issued. The flow continues in
        // onRequestPermissionsResult.
        if (!hasRecordPermission) {
            if (!permissionRequested) {
                permissionRequested = true
                try {
                    MicrophonePermissionDisclosure.requestMicrophonePermission(
                        this,
                        {
                            // The system's answer arrives in onRequestPermissionsResult.
                            requestPermissions(
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                PERMISSION_REQUEST_RECORD_AUDIO_VOICE
                            )
                        },
                        {
                            // The log call is wrapped on its own so a logging failure cannot skip
                            // reportError.
                            try {
                                Log.e(TAG, "检查/请求麦克风权限失败")
                            } catch (_: Throwable) {}
                            reportError("无法申请麦克风权限，请到系统设置中开启")
                        },
                        false
                    )
                } catch (t: Throwable) {
                    // 请求权限时抛异常也不能让进程崩
                    permissionRequested = false
                    Log.e(TAG, "请求麦克风权限失败", t)
                    reportError("无法申请麦克风权限，请到系统设置中开启")
                }
            }
            return
        }

        // The intent extra "voice_mode" takes priority. A missing extra, or a null from fromKey,
        // falls back to the stored preference.
        val voiceMode = intent?.getStringExtra("voice_mode")
            ?.let { VoiceInteractionMode.fromKey(it) }
            ?: VoiceInteractionPreferences.getMode(this)
        if (voiceMode == VoiceInteractionMode.WAKE) {
            val ready = WakeWordModelManager.isInstalled(this, null)
            // Wake mode needs both the wake-word package and a local ASR model. A missing wake
            // package picks the first message; a missing ASR model alone picks the second.
            if (!ready || AsrModelManager.findInstalledSpec(this) == null) {
                showActionDialog(
                    message = if (!ready) {
                        "唤醒模式需要先下载唤醒包和本地中文语音包。"
                    } else {
                        "唤醒模式需要先安装本地中文语音包。"
                    },
                    positiveText = OPEN_VOICE_SETTINGS_DESC
                )
                return
            }
        } else {
            val asrEngine = AsrPreferences.getEngine(this)
            val hasLocalAsr = AsrModelManager.findInstalledSpec(this) != null
            // True only while the coordinator reports an ASR download in DOWNLOADING or
            // INSTALLING. A null state counts as false.
            val downloadingLocalAsr = VoiceModelDownloadCoordinator.state.value?.let { state ->
                state.kind == VoiceModelDownloadCoordinator.Kind.ASR &&
                    (state.status == VoiceModelDownloadCoordinator.Status.DOWNLOADING ||
                        state.status == VoiceModelDownloadCoordinator.Status.INSTALLING)
            } ?: false
            val shouldUseLocalAsr = asrEngine == AsrPreferences.Engine.LOCAL
            // Example: engine LOCAL with no model shows the install message. An ASR download in
            // progress with no model shows the downloading message even when the SYSTEM engine is
            // selected. SYSTEM with no model and no download moves on to the system check.
            if (!hasLocalAsr && (shouldUseLocalAsr || downloadingLocalAsr)) {
                showActionDialog(
                    message = if (downloadingLocalAsr) {
                        "本地语音包正在后台下载，完成后即可使用。"
                    } else {
                        "请先安装并选择一个本地语音包。"
                    },
                    positiveText = OPEN_VOICE_SETTINGS_DESC
                )
                return
            }
            // The system probe is skipped only when the engine is not SYSTEM, a local model is
            // installed and SherpaOnnxAsrEngine is available.
            val needSystemPrecheck = asrEngine == AsrPreferences.Engine.SYSTEM ||
                !hasLocalAsr ||
                !SherpaOnnxAsrEngine.isAvailable(this)
            val systemAvailable = if (!needSystemPrecheck) {
                true
            } else {
                // Any exception during probing counts as no system recognizer.
                runCatching {
                    val genericAvailable = SpeechRecognizer.isRecognitionAvailable(this) &&
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .resolveActivity(packageManager) != null
                    // Lowercasing with Locale.ROOT keeps the manufacturer match independent of the
                    // device locale. Other brands skip the vendor-specific intent check.
                    val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
                    val xiaomiAvailable = if (manufacturer.contains("xiaomi") ||
                        manufacturer.contains("redmi") || manufacturer.contains("poco")
                    ) {
                        Intent("com.xiaomi.mibrain.action.RECOGNIZE_SPEECH").apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            setPackage("com.xiaomi.mibrain.speech")
                        }.resolveActivity(packageManager) != null
                    } else {
                        false
                    }
                    genericAvailable || xiaomiAvailable
                }.getOrDefault(false)
            }
            // Both button labels open the same voice settings intent; only the text differs.
            if (!systemAvailable) {
                showActionDialog(
                    message = if (hasLocalAsr) {
                        "当前设备没有可用的系统语音输入服务。你可以在语音设置中切换到已安装的本地语音包，或检查系统语音服务。"
                    } else {
                        "当前设备没有可用的系统语音输入服务。建议下载本地中文语音包，下载完成后选择“自动（本地优先）”或“仅本地语音”。"
                    },
                    positiveText = if (hasLocalAsr) {
                        OPEN_VOICE_SETTINGS_DESC
                    } else {
                        "下载本地语音包"
                    }
                )
                return
            }
        }
        startVoiceService()
    }

    private fun reportError(message: String) {
        // The error is published first, and the activity closes 300 ms later.
        VoiceAssistantStateStore.publish(VoiceAssistantPhase.ERROR, message)
        // 延迟关闭 Activity
        mainHandler.postDelayed({ finishAndRemoveTask() }, 300L)
    }

    /** 语音输入不可用时的提示弹窗。*/
    private fun showActionDialog(message: String, positiveText: String) {
        // Keeps a repeated onResume from stacking a second dialog.
        if (errorDialog?.isShowing == true) return
        errorDialog = AlertDialog.Builder(this, R.style.Theme_RemoteControl_AlertDialog)
            .setTitle("语音输入不可用")
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ ->
                runCatching {
                    // If the settings screen cannot be opened, the failure is swallowed and the
                    // task still finishes.
                    startActivity(SettingsRouter.buildVoiceSettingsIntent(this))
                }
                finishAndRemoveTask()
            }
            .setNegativeButton("取消", null)
            .create()
            .also { dialog ->
                dialog.setOnDismissListener {
                    // Any dismissal, including the cancel button or back, ends the task. The
                    // activity therefore never stays open without a dialog.
                    finishAndRemoveTask()
                }
                dialog.show()
            }
    }

    /** 启动 VoiceListeningService，失败时上报错误。*/
    private fun startVoiceService() {
        if (started) return
        // Set before the start attempt, so a failed start is not retried by a later onResume.
        started = true

        // 优先使用启动 Intent 中携带的 VoiceInteractionMode；未携带时按最新偏好兜底
        val voiceMode = intent?.getStringExtra("voice_mode")
            ?.let { VoiceInteractionMode.fromKey(it) }
            ?: VoiceInteractionPreferences.getMode(this)
        try {
            // Called while this activity is still resumed, so the service is started from the
            // foreground.
            VoiceListeningService.start(this, voiceMode)
        } catch (t: Throwable) {
            Log.e(TAG, "从前台 Activity 启动语音服务失败", t)
            reportError("语音启动失败，请稍后重试")
        }
        // 延迟结束 Activity
        mainHandler.postDelayed({
            // Posted even after a failed start; reportError's 300 ms finish normally runs first.
            // The try block covers finishing an activity that is already closing.
            try { finishAndRemoveTask() } catch (_: Throwable) {}
        }, 1000L)
    }

    companion object {
        private const val TAG = "VoiceStartActivity"
        /**
         * This value must match the check in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_RECORD_AUDIO_VOICE = 7301
        private const val OPEN_VOICE_SETTINGS_DESC = "打开语音设置"
    }
}
