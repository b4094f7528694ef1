// Stand-in for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx, keyword spotter), which no Maven
// registry serves: the same names and shapes for the members this app calls, with no engine
// behind them. It consumes the audio and never spots a keyword.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class KeywordSpotterConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var keywordsFile: String = "keywords.txt",
)

data class KeywordSpotterResult(
    val keyword: String,
    val tokens: Array<String>,
    val timestamps: FloatArray,
)

class KeywordSpotter(
    assetManager: AssetManager? = null,
    val config: KeywordSpotterConfig,
) {
    fun createStream(keywords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.pendingSeconds > 0f

    fun decode(stream: OnlineStream) = stream.decodePending()

    fun getResult(stream: OnlineStream) = KeywordSpotterResult("", emptyArray(), FloatArray(0))

    fun release() = Unit
}
