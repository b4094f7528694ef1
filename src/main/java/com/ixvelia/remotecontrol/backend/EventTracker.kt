/*
 * Keeps the last successfully parsed voice-model manifest in a volatile field.
 * fetchVoiceModelManifest returns that cached manifest unless forceRefresh is set. Otherwise it
 * requests the manifest for this ABI through the shared client, and falls back to the cache on any
 * failure other than cancellation. track serialises an event on the calling thread and sends it
 * from a SupervisorJob IO scope, so a failed send does not cancel others.
 */
package com.ixvelia.remotecontrol.backend

import android.content.Context
import android.util.Log
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaRuntimeManager
import com.ixvelia.remotecontrol.ai.voice.asr.VoiceModelAsset
import com.ixvelia.remotecontrol.ai.voice.asr.VoiceModelManifest
import http.HttpExecutor
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.RuntimeConfigEndpoints
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Backend calls of the voice features: the voice-model manifest and event reporting. */
object EventTracker {
    private const val TAG = "EventTracker"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var manifest: VoiceModelManifest? = null

    /** The manifest for this device's ABI; on failure the last one fetched, else null. */
    suspend fun fetchVoiceModelManifest(context: Context, forceRefresh: Boolean): VoiceModelManifest? {
        // Without forceRefresh and with a cached manifest, no request is made.
        if (!forceRefresh) manifest?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                val base = RuntimeConfigEndpoints.apiBase() ?: throw IOException("未配置后端地址")
                // A null ABI is sent as an empty abi parameter.
                val abi = SherpaRuntimeManager.getSupportedAbi().orEmpty()
                val request = Request.Builder()
                    .url("$base/voice-models/manifest?platform=android&channel=official&abi=$abi")
                    .get().build()
                HttpExecutor.execute(ClientHolder.client.value, request).use { response ->
                    val json = JSONObject(response.body?.string().orEmpty())
                    // Success needs both a 2xx status and code 0. A missing code reads as -1 and
                    // fails.
                    if (!response.isSuccessful || json.optInt("code", -1) != 0) {
                        throw IOException(json.optString("message", "语音资源清单读取失败"))
                    }
                    // The cache is replaced only after a successful parse.
                    parseManifest(json.getJSONObject("data")).also { manifest = it }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "voice model manifest unavailable", e)
                // Returns the previous manifest, or null if none was ever fetched.
                manifest
            }
        }
    }

    private fun parseManifest(data: JSONObject): VoiceModelManifest {
        val items = data.getJSONArray("assets")
        val assets = (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            // Optional fields read as null when absent. A missing type, modelId or downloadUrl
            // throws and fails the whole fetch.
            fun long(key: String) = if (item.has(key)) item.getLong(key) else null
            fun text(key: String) = if (item.has(key)) item.getString(key) else null
            VoiceModelAsset(
                type = item.getString("type"),
                modelId = item.getString("modelId"),
                version = long("version")?.toInt(),
                displayName = text("displayName"),
                downloadUrl = item.getString("downloadUrl"),
                sha256 = text("sha256"),
                sizeBytes = long("sizeBytes"),
                minimumBytes = long("minimumBytes"),
            )
        }
        return VoiceModelManifest(
            platform = data.optString("platform", "android"),
            appChannel = if (data.has("appChannel")) data.getString("appChannel") else null,
            generatedAt = data.optLong("generatedAt"),
            assets = assets,
        )
    }

    /** Sends the event in the background; a failure is only logged. */
    fun track(context: Context, event: String, props: Map<String, Any?>) {
        // Built on the caller's thread, so timestamp records the time of the call, not the time of
        // sending.
        val body = JSONObject()
            .put("event", event)
            .put("props", JSONObject(props))
            .put("platform", "android")
            .put("timestamp", System.currentTimeMillis())
            .toString()
        scope.launch {
            try {
                val base = RuntimeConfigEndpoints.apiBase() ?: throw IOException("未配置后端地址")
                val request = Request.Builder()
                    .url("$base/events")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                HttpExecutor.execute(ClientHolder.client.value, request).use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "event $event not sent", e)
            }
        }
    }
}
