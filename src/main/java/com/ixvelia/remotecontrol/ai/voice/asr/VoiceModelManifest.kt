/*
 * Holds a model manifest whose asset lookups match by substring of type, not equality.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

data class VoiceModelManifest(
    val platform: String,
    val appChannel: String?,
    val generatedAt: Long,
    val assets: List<VoiceModelAsset>
) {
    /**
     * Returns the first match in list order, or null.
     */
    fun findAsset(type: String): VoiceModelAsset? = assets.firstOrNull { it.type.contains(type) }
    fun findAssets(type: String): List<VoiceModelAsset> = assets.filter { it.type.contains(type) }
}
