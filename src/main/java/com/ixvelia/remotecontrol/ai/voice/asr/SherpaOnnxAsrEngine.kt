/*
 * Wraps one lazily built OnlineRecognizer for a model spec. recognizer() creates it under the lock
 * on first use, and prewarmRecognizerAsync triggers that creation on a background thread.
 * recognize opens a fresh stream per utterance, and release frees the native recogniser so that
 * the next use rebuilds it.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import kotlin.concurrent.thread

/**
 * 本地流式识别引擎：sherpa-onnx 在线 transducer，模型文件来自已安装的 [spec]。
 * 识别器在第一次使用（或预热）时创建，release() 后再用会重新创建。
 */
class SherpaOnnxAsrEngine(context: Context, val spec: AsrModelCatalog.ModelSpec) {
    private val appContext = context.applicationContext
    /**
     * Guards recognizer, which the prewarm thread, the recognising caller and release may touch
     * from different threads.
     */
    private val lock = Any()
    private var recognizer: OnlineRecognizer? = null

    fun prewarmRecognizerAsync() {
        thread(name = "sherpa-prewarm", isDaemon = true) {
            // A failed prewarm is only logged, and the next recognize call tries to build the
            // recogniser again.
            runCatching { recognizer() }.onFailure { Log.w(TAG, "本地识别器预热失败", it) }
        }
    }

    /**
     * Feeds the 16 kHz mono samples that [nextChunk] returns until the recogniser finds an
     * endpoint or [nextChunk] returns null, then returns the trimmed text (empty when nothing
     * was recognised).
     */
    fun recognize(nextChunk: () -> FloatArray?): String {
        val recognizer = recognizer()
        val stream = recognizer.createStream()
        try {
            while (true) {
                val samples = nextChunk() ?: break
                stream.acceptWaveform(samples, SAMPLE_RATE)
                // Drains every frame the recogniser can decode before checking for an endpoint, so
                // a finished utterance is detected on the chunk that ends it.
                while (recognizer.isReady(stream)) recognizer.decode(stream)
                if (recognizer.isEndpoint(stream)) break
            }
            // Reached on an endpoint or when nextChunk returns null. In both cases the text
            // decoded so far is returned.
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    fun release() {
        synchronized(lock) {
            recognizer?.release()
            recognizer = null
        }
    }

    /**
     * Returns the cached instance when there is one. Model paths resolve under the installed
     * directory of spec, with tokens.txt beside the three transducer files.
     */
    private fun recognizer(): OnlineRecognizer = synchronized(lock) {
        recognizer ?: run {
            val dir = AsrModelManager.getModelDir(appContext, spec)
            OnlineRecognizer(
                config = OnlineRecognizerConfig(
                    featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
                    modelConfig = OnlineModelConfig(
                        transducer = OnlineTransducerModelConfig(
                            encoder = File(dir, spec.encoderFile).absolutePath,
                            decoder = File(dir, spec.decoderFile).absolutePath,
                            joiner = File(dir, spec.joinerFile).absolutePath
                        ),
                        tokens = File(dir, "tokens.txt").absolutePath,
                        numThreads = 2
                    ),
                    enableEndpoint = true
                )
            ).also { recognizer = it }
        }
    }

    companion object {
        private const val TAG = "SherpaOnnxAsrEngine"
        const val SAMPLE_RATE = 16_000

        /** The sherpa runtime is ready (and loaded) for this ABI and a model is installed. */
        fun isAvailable(context: Context): Boolean {
            // Without a supported ABI there is no runtime at all, so the check stops before
            // looking for an installed model.
            val abi = SherpaRuntimeManager.getSupportedAbi() ?: return false
            return SherpaRuntimeManager.isRuntimeReady(context, abi) &&
                AsrModelManager.findInstalledSpec(context) != null
        }
    }
}
