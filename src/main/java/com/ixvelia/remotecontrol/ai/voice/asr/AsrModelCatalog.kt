/*
 * Catalog of two built-in streaming speech-recognition model specs, with lookup by id and a merge
 * that lays a manifest asset over a matching built-in spec. specFromAsset takes the model's file
 * layout and runtime estimate from the catalog. It takes the URL, checksum and optional size hints
 * from the asset. It rejects assets that are unknown, not typed as ASR, or not served over https.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

object AsrModelCatalog {

    val largeModel = ModelSpec(
        modelId = "zipformer-zh-large-int8-2025-06-30",
        displayName = "中文高精度流式语音包",
        version = 20250630,
        archiveUrl = "",
        expectedSha256 = null,
        minimumBytes = 10L * 1024L * 1024L,
        requiredFiles = listOf(
            "tokens.txt",
            "encoder.int8.onnx",
            "decoder.onnx",
            "joiner.int8.onnx"
        ),
        encoderFile = "encoder.int8.onnx",
        decoderFile = "decoder.onnx",
        joinerFile = "joiner.int8.onnx",
        estimatedDownloadBytes = 132_634_597L,
        estimatedRuntimeBytes = 0L
    )

    val liteModel = ModelSpec(
        modelId = "zipformer-zh-lite-14m-2023-02-23",
        displayName = "中文轻量流式语音包",
        version = 20230223,
        archiveUrl = "",
        expectedSha256 = null,
        minimumBytes = 10L * 1024L * 1024L,
        requiredFiles = listOf(
            "tokens.txt",
            "encoder-epoch-99-avg-1.int8.onnx",
            "decoder-epoch-99-avg-1.int8.onnx",
            "joiner-epoch-99-avg-1.int8.onnx"
        ),
        encoderFile = "encoder-epoch-99-avg-1.int8.onnx",
        decoderFile = "decoder-epoch-99-avg-1.int8.onnx",
        joinerFile = "joiner-epoch-99-avg-1.int8.onnx",
        estimatedDownloadBytes = 21_328_429L,
        estimatedRuntimeBytes = 25_358_625L
    )

    /**
     * Both ids differ, so findById maps each id to exactly one spec.
     */
    val models: List<ModelSpec> = listOf(largeModel, liteModel)

    fun findById(id: String): ModelSpec? = models.firstOrNull { it.modelId == id }

    /** A model installs under a directory named after its id. */
    fun cacheDirName(spec: ModelSpec): String = spec.modelId

    fun specFromAsset(asset: VoiceModelAsset): ModelSpec? {
        // Unknown ids are rejected first, so a manifest cannot introduce new models or file
        // layouts.
        val spec = findById(asset.modelId) ?: return null
        if (!asset.type.contains("ASR") || !asset.downloadUrl.startsWith("https://")) return null

        // A null or blank asset name falls back to the catalog name.
        val resolvedDisplayName = asset.displayName?.takeIf { it.isNotBlank() } ?: spec.displayName
        val resolvedVersion = asset.version ?: spec.version
        // The asset can only raise the floor: 5 MiB gives 10 MiB, 50 MiB gives 50 MiB, and null
        // gives 10 MiB.
        val resolvedMinimumBytes = maxOf(spec.minimumBytes, asset.minimumBytes ?: 0L)
        // A missing asset size keeps the catalog's download estimate.
        val resolvedEstimatedDownloadBytes = asset.sizeBytes ?: spec.estimatedDownloadBytes
        // The checksum is copied as-is and may be null.
        return ModelSpec(
            modelId = spec.modelId,
            displayName = resolvedDisplayName,
            version = resolvedVersion,
            archiveUrl = asset.downloadUrl,
            expectedSha256 = asset.sha256,
            minimumBytes = resolvedMinimumBytes,
            requiredFiles = spec.requiredFiles,
            encoderFile = spec.encoderFile,
            decoderFile = spec.decoderFile,
            joinerFile = spec.joinerFile,
            estimatedDownloadBytes = resolvedEstimatedDownloadBytes,
            estimatedRuntimeBytes = spec.estimatedRuntimeBytes
        )
    }

    data class ModelSpec(
        val modelId: String,
        val displayName: String,
        val version: Int,
        val archiveUrl: String,
        val expectedSha256: String?,
        val minimumBytes: Long,
        val requiredFiles: List<String>,
        val encoderFile: String,
        val decoderFile: String,
        val joinerFile: String,
        val estimatedDownloadBytes: Long,
        val estimatedRuntimeBytes: Long
    )
}
