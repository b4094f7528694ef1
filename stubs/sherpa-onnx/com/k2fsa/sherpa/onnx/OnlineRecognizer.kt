// Stand-in for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx, streaming recogniser), which no
// Maven registry serves: the same names and shapes for the members this app calls, with no speech
// engine behind them. It decodes nothing, so every result is empty; the endpoint follows rule1
// (trailing silence, and all audio counts as silence here).
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class EndpointRule(
    var mustContainNonSilence: Boolean,
    var minTrailingSilence: Float,
    var minUtteranceLength: Float,
)

data class EndpointConfig(
    var rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    var rule2: EndpointRule = EndpointRule(true, 1.4f, 0.0f),
    var rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

data class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)

data class OnlineTransducerModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
)

data class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
)

data class OnlineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var endpointConfig: EndpointConfig = EndpointConfig(),
    var enableEndpoint: Boolean = true,
)

data class OnlineRecognizerResult(
    val text: String,
    val tokens: Array<String>,
    val timestamps: FloatArray,
)

class OnlineStream {
    internal var pendingSeconds = 0f
    internal var decodedSeconds = 0f

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        pendingSeconds += samples.size.toFloat() / sampleRate
    }

    internal fun decodePending() {
        decodedSeconds += pendingSeconds
        pendingSeconds = 0f
    }

    fun release() = Unit
}

class OnlineRecognizer(
    assetManager: AssetManager? = null,
    val config: OnlineRecognizerConfig,
) {
    fun createStream(hotwords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.pendingSeconds > 0f

    fun decode(stream: OnlineStream) = stream.decodePending()

    fun isEndpoint(stream: OnlineStream): Boolean =
        config.enableEndpoint && stream.decodedSeconds >= config.endpointConfig.rule1.minTrailingSilence

    fun getResult(stream: OnlineStream) = OnlineRecognizerResult("", emptyArray(), FloatArray(0))

    fun release() = Unit
}
