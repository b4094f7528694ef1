/*
 * Fetches the runtime configuration by trying each configured host in turn on the IO dispatcher.
 * It returns the first response that parses as JSON, has a successful HTTP status and carries code
 * 0. Each host's failure is kept as an IOException, and the last one is rethrown when every host
 * fails.
 */
package com.ixvelia.remotecontrol.backend

import http.HttpExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.RuntimeConfigEndpoints
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

object RuntimeConfigClient {
    suspend fun fetch(): JSONObject = withContext(Dispatchers.IO) {
        // Joins each host and the suffix with exactly one slash, using api when the suffix is
        // blank; distinct drops hosts that differ only by a trailing slash.
        val bases = RuntimeConfigEndpoints.hosts().map { "${it.trimEnd('/')}/${RuntimeConfigEndpoints.suffix().trimStart('/').ifBlank { "api" }}" }.distinct()
        var lastError: IOException? = null
        for (base in bases) {
            try {
                val request = Request.Builder()
                    .url("$base/runtime-config?platform=android&clientType=mobile&versionCode=309022&channel=official")
                    .get().build()
                HttpExecutor.execute(ClientHolder.client.value, request).use { response ->
                    val text = response.body?.string().orEmpty()
                    val json = try {
                        JSONObject(text)
                    } catch (_: Throwable) {
                        throw IOException("运行时配置返回格式错误")
                    }
                    if (!response.isSuccessful || json.optInt("code", -1) != 0) {
                        throw IOException(json.optString("message", "运行时配置读取失败"))
                    }
                    return@withContext json
                }
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw lastError ?: IOException("运行时配置服务不可用")
    }
}
