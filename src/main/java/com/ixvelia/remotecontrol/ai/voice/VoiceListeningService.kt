/*
 * Runs the conversation loop as a microphone foreground service. onStartCommand posts the
 * notification and launches converse on a main-thread scope. converse picks either the local
 * sherpa engine or the platform SpeechRecognizer, adds a keyword spotter in wake mode, and repeats
 * listen, parse and speak. VoiceAudioGate is shared between speak, which holds it, and the
 * recording side, which waits for it or drops audio while it is closed. Every phase change goes to
 * VoiceAssistantStateStore, and the ended flag keeps onDestroy from overwriting the final phase
 * that end() published.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.ixvelia.remotecontrol.ai.core.IntentResult
import com.ixvelia.remotecontrol.ai.voice.asr.AsrEngineFactory
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.remotecontrol.ai.voice.asr.AsrWarmupManager
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaOnnxAsrEngine
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaOnnxAsrEngine.Companion.SAMPLE_RATE
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaRuntimeManager
import com.ixvelia.remotecontrol.ai.voice.asr.WakeWordModelManager
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 语音对话前台服务：听 → 识别 → 固定指令解析 → 播报回复。
 * SINGLE 一轮后停止；CONTINUOUS 和 WAKE（先等唤醒词）一直进行到服务停止。
 */
class VoiceListeningService : Service() {

    /**
     * SupervisorJob keeps a failed loop from cancelling the scope. Main runs converse, state
     * publishing and the SpeechRecognizer and TextToSpeech calls on the main thread. The scope is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The running conversation. Each new start command cancels it before launching another.
     */
    private var loop: Job? = null
    private var mode = VoiceInteractionMode.CONTINUOUS
    /**
     * Set by end(), so that onDestroy does not publish OFF over the phase end() already published.
     */
    private var ended = false
    private val parser by lazy { FixedCommandParser(this) }
    /**
     * Completed once by the TextToSpeech init callback. converse awaits it before speaking the
     * first reply.
     */
    private val ttsStatus = CompletableDeferred<Int>()
    private lateinit var tts: TextToSpeech
    private var recognizer: SpeechRecognizer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Created here so that its asynchronous initialisation can run while converse loads the
        // recognition engine.
        tts = TextToSpeech(this) { status -> ttsStatus.complete(status) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mode = VoiceInteractionMode.fromKey(intent?.getStringExtra(EXTRA_MODE))
        loop?.cancel()
        ended = false
        try {
            startInForeground()
        } catch (t: Throwable) {
            // If the service cannot enter the foreground, no loop is launched and the ERROR phase
            // is published instead.
            Log.e(TAG, "语音前台服务启动失败", t)
            end(VoiceAssistantPhase.ERROR, "语音启动失败，请稍后重试")
            return START_NOT_STICKY
        }
        loop = scope.launch {
            try {
                converse()
                // Reached only when converse returns normally, which happens only in SINGLE mode
                // after one reply.
                end(VoiceAssistantPhase.OFF, null)
            } catch (e: CancellationException) {
                // Cancellation from onDestroy or from a restart is not an error, so it is rethrown
                // without publishing anything.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "语音对话失败", e)
                end(VoiceAssistantPhase.ERROR, e.message ?: "语音服务异常")
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the loop lets converse's finally block release the spotter and hand back the
        // engine.
        scope.cancel()
        if (!ended) publish(VoiceAssistantPhase.OFF)
        recognizer?.destroy()
        tts.stop()
        tts.shutdown()
        super.onDestroy()
    }

    private suspend fun converse() {
        publish(VoiceAssistantPhase.PREPARING)
        // Loaded off the main thread. A null engine selects the platform recogniser for every
        // turn.
        val engine = withContext(Dispatchers.IO) { localEngine() }
        var spotter: KeywordSpotter? = null
        try {
            if (mode == VoiceInteractionMode.WAKE) spotter = withContext(Dispatchers.IO) { keywordSpotter() }
            // A failed check throws IllegalStateException, which the launch block reports as ERROR
            // with this message.
            check(ttsStatus.await() == TextToSpeech.SUCCESS) { "语音播报初始化失败" }
            StableTtsVoiceSelector.configure(tts, TAG)
            do {
                // 播报刚结束时麦克风还会听到回复，等闸门打开再听
                while (!VoiceAudioGate.isOpen()) delay(50)
                if (spotter != null) {
                    publish(VoiceAssistantPhase.WAITING_WAKE_WORD)
                    waitForWakeWord(spotter)
                    publish(VoiceAssistantPhase.WAKE_LISTENING)
                } else {
                    publish(VoiceAssistantPhase.LISTENING)
                }
                val text = if (engine != null) listenLocally { engine.recognize(it) } else recognizeWithSystem()
                if (text.isBlank()) {
                    // A blank result ends SINGLE mode with an error. Other modes start a new turn,
                    // because continue jumps to the loop condition.
                    check(mode != VoiceInteractionMode.SINGLE) { "没有听到指令" }
                    continue
                }
                publish(VoiceAssistantPhase.PROCESSING)
                val reply = replyFor(parser.parse(text))
                // Both texts are stored before speaking, so the exchange is recorded even if
                // speaking fails.
                VoiceAssistantEventStore.publish(text, reply)
                publish(VoiceAssistantPhase.SPEAKING)
                speak(reply)
            } while (mode != VoiceInteractionMode.SINGLE)
        } finally {
            spotter?.release()
            // The engine is passed to AsrWarmupManager.retain instead of being released here, and
            // this also happens when converse fails.
            engine?.let { AsrWarmupManager.retain(it) }
        }
    }

    /** AUTO/LOCAL 且本地引擎可用时取预热好的引擎；LOCAL 不可用时报错，其余用系统识别。 */
    private fun localEngine(): SherpaOnnxAsrEngine? {
        // Example: SYSTEM returns null at once. AUTO with no usable local engine returns null and
        // falls back to the platform recogniser, while LOCAL with none throws. A prewarmed engine
        // from AsrWarmupManager is taken before a new one is built.
        val choice = AsrPreferences.getEngine(this)
        if (choice == AsrPreferences.Engine.SYSTEM) return null
        val engine = if (SherpaOnnxAsrEngine.isAvailable(this)) {
            AsrWarmupManager.takeEngine() ?: AsrEngineFactory.createSherpaOnnxIfAvailable(this)
        } else {
            null
        }
        check(engine != null || choice != AsrPreferences.Engine.LOCAL) { "本地语音引擎不可用" }
        return engine
    }

    private fun keywordSpotter(): KeywordSpotter {
        val abi = SherpaRuntimeManager.getSupportedAbi()
        // Wake mode has no platform fallback, so a missing runtime fails the whole start with this
        // message.
        check(abi != null && SherpaRuntimeManager.isRuntimeReady(this, abi)) { "唤醒模式需要本地语音运行库" }
        val dir = WakeWordModelManager.modelDirectory(this)
        return KeywordSpotter(
            config = KeywordSpotterConfig(
                featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = File(dir, "encoder-$KWS_MODEL.int8.onnx").absolutePath,
                        decoder = File(dir, "decoder-$KWS_MODEL.int8.onnx").absolutePath,
                        joiner = File(dir, "joiner-$KWS_MODEL.int8.onnx").absolutePath
                    ),
                    tokens = File(dir, "tokens.txt").absolutePath,
                    numThreads = 1
                ),
                keywordsFile = WakeWordModelManager.ensureKeywordsFile(this).absolutePath
            )
        )
    }

    /**
     * Returns as soon as a decoded result carries a keyword. If the reader returns null because
     * the loop was cancelled, it returns without a keyword.
     */
    private suspend fun waitForWakeWord(spotter: KeywordSpotter) = listenLocally { nextChunk ->
        val stream = spotter.createStream()
        try {
            while (true) {
                val samples = nextChunk() ?: break
                stream.acceptWaveform(samples, SAMPLE_RATE)
                while (spotter.isReady(stream)) {
                    spotter.decode(stream)
                    // Leaves the lambda directly, and the finally block still releases the stream.
                    if (spotter.getResult(stream).keyword.isNotBlank()) return@listenLocally
                }
            }
        } finally {
            stream.release()
        }
    }

    /**
     * Records 16 kHz mono PCM for [block]; its reader returns the next chunk as floats, or null
     * once the loop is cancelled. Chunks heard while the gate is closed are dropped.
     */
    private suspend fun <T> listenLocally(block: (nextChunk: () -> FloatArray?) -> T): T =
        withContext(Dispatchers.IO) {
            // minBuffer is in bytes. CHUNK_SAMPLES * 4 is 6400, which for 16-bit mono is two 100
            // ms chunks, and the larger of the two values is requested.
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val capture = VoiceAudioCapture.open(
                this@VoiceListeningService, SAMPLE_RATE, maxOf(minBuffer, CHUNK_SAMPLES * 4)
            )
            try {
                capture.record.startRecording()
                val buffer = ShortArray(CHUNK_SAMPLES)
                block {
                    var samples: FloatArray? = null
                    // Reads until a chunk is accepted or the coroutine is cancelled. Empty reads
                    // and audio heard while the gate is closed are discarded, and reading
                    // continues.
                    while (samples == null && isActive) {
                        val read = capture.record.read(buffer, 0, buffer.size)
                        // A negative count is an AudioRecord error code and aborts the turn.
                        check(read >= 0) { "录音读取失败（错误码 $read）" }
                        if (read > 0 && VoiceAudioGate.isOpen()) {
                            // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384
                            // becomes 0.5.
                            samples = FloatArray(read) { buffer[it] / 32768f }
                        }
                    }
                    samples
                }
            } finally {
                capture.close()
            }
        }

    /** 系统识别一句话；没说话或没听清时为空文本，其他错误抛出。 */
    private suspend fun recognizeWithSystem(): String = suspendCancellableCoroutine { cont ->
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { recognizer = it }
        speech.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // Guards against resuming after cancellation or after an earlier callback.
                if (cont.isActive) cont.resume(text.orEmpty())
            }

            override fun onError(error: Int) {
                if (!cont.isActive) return
                // Silence or unrecognised speech is not an error. The empty text lets converse
                // retry, or end SINGLE mode.
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    cont.resume("")
                } else {
                    cont.resumeWithException(IllegalStateException("语音识别失败（错误码 $error）"))
                }
            }

            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        cont.invokeOnCancellation { speech.cancel() }
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
        )
    }

    private fun replyFor(intent: IntentResult): String =
        EnhancedRuleBasedIntentParser.describe(intent)?.let { "收到指令：$it" } ?: "没听懂，请再说一遍"

    /** 播报期间持有音频闸门，麦克风一侧据此忽略回复。 */
    private suspend fun speak(text: String) {
        // Held from before the utterance starts, so listenLocally drops audio and the loop waits
        // until the gate reopens.
        VoiceAudioGate.acquire(GATE_TOKEN)
        try {
            suspendCancellableCoroutine { cont ->
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit

                    override fun onDone(utteranceId: String?) {
                        if (cont.isActive) cont.resume(Unit)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        if (cont.isActive) cont.resumeWithException(IllegalStateException("语音播报失败"))
                    }
                })
                cont.invokeOnCancellation { tts.stop() }
                // QUEUE_FLUSH drops any pending utterance. If the request is refused at once, the
                // coroutine fails instead of waiting for onDone.
                if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, GATE_TOKEN) != TextToSpeech.SUCCESS) {
                    cont.resumeWithException(IllegalStateException("语音播报失败"))
                }
            }
        } finally {
            // Released in finally, so a failed or cancelled reply cannot leave the gate held.
            // GATE_HOLD_MS is passed to the gate together with the token.
            VoiceAudioGate.release(GATE_HOLD_MS, GATE_TOKEN)
        }
    }

    private fun publish(phase: VoiceAssistantPhase, detail: String? = null) {
        // The third argument is true for CONTINUOUS and WAKE, which keep running after a reply.
        VoiceAssistantStateStore.publish(phase, detail, mode != VoiceInteractionMode.SINGLE, mode)
    }

    private fun end(phase: VoiceAssistantPhase, detail: String?) {
        ended = true
        publish(phase, detail)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startInForeground() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "语音助手", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("语音助手")
            .setContentText(mode.label)
            .setOngoing(true)
            .build()
        // From Android 11 on, the microphone foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "VoiceListeningService"
        private const val EXTRA_MODE = "voice_mode"
        private const val CHANNEL_ID = "voice_assistant"
        private const val NOTIFICATION_ID = 7302
        private const val GATE_TOKEN = "voice_reply"
        private const val GATE_HOLD_MS = 300L
        /**
         * 1600 samples per read, which is 100 ms at 16 kHz.
         */
        private const val CHUNK_SAMPLES = SAMPLE_RATE / 10
        private const val KWS_MODEL = "epoch-12-avg-2-chunk-16-left-64"

        fun start(context: Context, mode: VoiceInteractionMode) {
            // Starts the service in the foreground. onStartCommand then calls startForeground, as
            // Android requires.
            context.startForegroundService(
                Intent(context, VoiceListeningService::class.java).putExtra(EXTRA_MODE, mode.key)
            )
        }
    }
}
