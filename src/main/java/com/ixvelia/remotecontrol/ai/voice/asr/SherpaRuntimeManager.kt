/*
 * Fetches, verifies, installs and loads a native speech-recognition JNI library for the device's
 * ABI, keeping it in a per-ABI folder under the app's files directory. download() runs on the IO
 * dispatcher and validates the asset first. If the library is already ready, it returns at once.
 * Otherwise it checks the network and free space, streams into a .part file through downloadFile,
 * checks the hash and size, renames the file into place, and writes the .runtime.meta file that
 * isRuntimeValid reads later. The only shared state is loadedLibraryPath, guarded by mutex, so
 * each library path is loaded at most once per process. Listeners get Snapshot updates throughout.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 本地语音识别组件(Sherpa) 的检测/下载/加载管理器
 * 职责：
 * 1. 检测运行库文件是否存在且校验信息有效
 * 2. 从云端下载运行库文件
 * 3. 加载已下载的运行库
 */
object SherpaRuntimeManager {
    /**
     * 组件状态快照
     * @property status 当前状态
     * @property downloadedBytes 已下载字节数
     * @property totalBytes 总字节数(-1表示未知)
     * @property message 提示消息
     */
    data class Snapshot(
        val status: Status,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L,
        val message: String? = null
    )

    /** 组件状态 */
    enum class Status {
        /**
         * download() reports these states. A successful run ends in READY, and a failure after the
         * ABI check ends in FAILED. Cancellation ends in CANCELLED. An unsupported ABI returns a
         * failure without any snapshot.
         */
        DOWNLOADING,
        INSTALLING,
        READY,
        FAILED,
        CANCELLED
    }

    /** 组件下载监听器 */
    interface Listener {
        /** 组件状态变化回调 */
        fun onSnapshot(snapshot: Snapshot)
    }

    /**
     * Built lazily and shared by every download call, with default timeouts.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    /**
     * Lock object for loadRuntime, so the check of loadedLibraryPath and System.load run as one
     * step across threads.
     */
    private val mutex = Any()
    // 已加载 Sherpa 共享库路径,防止重复 load
    private var loadedLibraryPath: String? = null
    /**
     * Build.SUPPORTED_ABIS is in device preference order, so the first match wins. For example, a
     * list of arm64-v8a, armeabi-v7a picks arm64-v8a.
     */
    private val supportedAbis = setOf("arm64-v8a", "armeabi-v7a")
    // 最小有效运行库大小
    private const val MIN_LIBRARY_BYTES = 1_048_576L

    /** 获取当前支持的 ABI */
    fun getSupportedAbi(): String? = Build.SUPPORTED_ABIS.firstOrNull { it in supportedAbis }
    /** 获取当前运行库ID */
    fun getRuntimeId(): String {
        val abi = getSupportedAbi()
        // An unsupported ABI gives an id ending in a bare dash. This id must equal the asset's
        // modelId and the modelId written to the meta file, or validation fails.
        return "sherpa-onnx-jni-1.12.15-${abi.orEmpty()}"
    }

    /** 获取组件文件存储根目录 */
    private fun getRuntimeRoot(context: Context): File =
        File(context.applicationContext.filesDir, "sherpa-runtime").also { it.mkdirs() }

    /** 获取组件库文件路径 */
    fun getLibraryFile(context: Context, abi: String): File =
        File(getRuntimeRoot(context), "$abi/libsherpa-onnx-jni.so").apply { parentFile?.mkdirs() }

    /** 检查网络是否可用 */
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing or mistyped service counts as no network.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // On API 23 and up, only the INTERNET capability of the active network is checked. This
        // does not prove that the connection actually reaches the server.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            manager.activeNetworkInfo?.isConnected == true
        }
    }

    /**
     * 检查运行库是否有效,通过 .runtime.meta 文件核对信息
     * @param context Context
     * @param abi 目标 ABI
     */
    fun isRuntimeValid(context: Context, abi: String): Boolean {
        val libFile = getLibraryFile(context, abi)
        // Files under 1 MiB (1,048,576 bytes) count as truncated, whatever the meta file says.
        if (!libFile.isFile || libFile.length() < MIN_LIBRARY_BYTES) return false
        val metaFile = File(libFile.parentFile, ".runtime.meta")
        if (!metaFile.isFile) return false
        // 逐行解析 .runtime.meta 元数据文件
        val props = metaFile.useLines { lines ->
            lines.mapNotNull { line ->
                val idx = line.indexOf('=')
                // Lines with no '=' or a leading '=' are dropped, and values may themselves
                // contain '='. If a key repeats, toMap keeps the last value. The sha256 and
                // installedAt keys are written but never checked here.
                if (idx <= 0) null else line.substring(0, idx) to line.substring(idx + 1)
            }.toMap()
        }
        // 核对版本/ABI/模型ID是否吻合
        return props["version"] == "1.12.15" &&
            props["abi"] == abi &&
            props["modelId"] == "sherpa-onnx-jni-1.12.15-$abi"
    }

    // 检查运行库是否已就绪:校验有效且加载成功
    fun isRuntimeReady(context: Context, abi: String): Boolean =
        abi.isNotBlank() && isRuntimeValid(context, abi) && loadRuntime(context)

    // 加载已下载的运行库,防止重复加载
    fun loadRuntime(context: Context): Boolean {
        // This uses the device's own ABI, not the one passed to isRuntimeReady, so readiness loads
        // whichever library getSupportedAbi picks.
        val abi = getSupportedAbi() ?: return false
        val libraryPath = getLibraryFile(context, abi).absolutePath
        synchronized(mutex) {
            // 已加载同一库则无需重复加载
            if (loadedLibraryPath == libraryPath) return true
            // Both a failed check and a linker error from System.load are caught, logged and
            // turned into false. loadedLibraryPath is set only after a successful load, so a later
            // call can retry.
            return runCatching {
                check(isRuntimeValid(context, abi)) { "Sherpa 运行库文件不存在或校验信息无效" }
                System.load(libraryPath)
                loadedLibraryPath = libraryPath
            }.onFailure {
                Log.e("SherpaRuntimeManager", "加载 Sherpa 运行库失败: $libraryPath", it)
            }.isSuccess
        }
    }

    /**
     * 下载 Sherpa 运行库,带断点续传/SHA-256校验/磁盘空间检查/安装
     * @param context Context
     * @param asset 运行库资产清单
     * @param listener 状态回调监听器
     */
    suspend fun download(
        context: Context,
        asset: VoiceModelAsset,
        listener: Listener?
    ): Result<File> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // The ABI is resolved before anything else, and this early return sends no snapshot to the
        // listener.
        val abi = getSupportedAbi() ?: return@withContext Result.failure(IOException("当前设备 ABI 不支持本地语音"))
        val runtimeId = getRuntimeId()
        val runtimeRoot = getRuntimeRoot(appContext)
        val libraryFile = getLibraryFile(appContext, abi)
        // 下载临时文件
        val tempFile = File(runtimeRoot, "$runtimeId.so.part")
        // 整包已下完后校验或安装失败，同一份文件下次仍会失败
        var fileComplete = false
        try {
            // Failed checks throw IllegalStateException. The generic catch below turns it into a
            // FAILED snapshot and a failed Result.
            check(asset.type.contains("SHERPA_RUNTIME")) { "Sherpa 运行库清单类型不匹配" }
            check(asset.modelId == runtimeId) { "Sherpa 运行库 ABI 不匹配：需要 $runtimeId" }
            check(asset.downloadUrl.startsWith("https://")) { "Sherpa 运行库下载地址不安全" }
            // 已就绪则直接加载返回
            if (isRuntimeReady(appContext, abi)) {
                // When isRuntimeReady passed, it has already loaded the library, so this call hits
                // the loadedLibraryPath cache and returns true. If readiness fails, the code falls
                // through to a fresh download.
                if (loadRuntime(appContext)) {
                    listener?.onSnapshot(Snapshot(Status.READY, message = "Sherpa 运行库已安装"))
                    return@withContext Result.success(libraryFile)
                }
            }
            check(isNetworkAvailable(appContext)) { "当前没有可用网络" }
            // 估算所需存储空间(总大小和最小字节数中的较大值)
            val estimatedSizeBytes = asset.sizeBytes?.takeIf { it > 0L } ?: -1L
            val requiredBytes = maxOf(MIN_LIBRARY_BYTES, estimatedSizeBytes)
            check(StatFs(runtimeRoot.absolutePath).availableBytes > requiredBytes) { "存储空间不足，无法安装本地语音组件" }
            // The first snapshot uses the current .part length, so a resumed download does not
            // appear to restart from zero.
            listener?.onSnapshot(Snapshot(Status.DOWNLOADING, tempFile.length(), estimatedSizeBytes))
            downloadFile(asset, tempFile) { downloaded, total ->
                listener?.onSnapshot(Snapshot(Status.DOWNLOADING, downloaded, total))
            }
            // This is set only after the transfer finishes. Network errors during the transfer
            // keep the .part file for resuming, while hash, size or install errors after this
            // point discard it.
            fileComplete = true
            // 校验 SHA-256
            if (asset.sha256 != null) {
                check(computeSha256(tempFile).equals(asset.sha256, ignoreCase = true)) { "Sherpa 运行库校验失败" }
            }
            // The 1 MiB floor always applies. For example, a minimumBytes of 500 KB still requires
            // 1,048,576 bytes.
            check(tempFile.length() >= maxOf(MIN_LIBRARY_BYTES, asset.minimumBytes ?: 0L)) { "Sherpa 运行库文件大小异常" }
            // 安装：先删旧文件再重命名
            listener?.onSnapshot(Snapshot(Status.INSTALLING, tempFile.length(), tempFile.length()))
            // The old library is removed first because renameTo may fail when the target exists.
            if (libraryFile.exists()) libraryFile.delete()
            check(tempFile.renameTo(libraryFile)) { "Sherpa 运行库安装失败" }
            // 写入元数据文件(供下次校验使用)
            File(libraryFile.parentFile, ".runtime.meta").writeText(
                buildString {
                    // These three values must match what isRuntimeValid compares and what
                    // getRuntimeId builds. Changing the version means editing all three places.
                    append("version=1.12.15\n")
                    append("abi=$abi\n")
                    append("modelId=$runtimeId\n")
                    append("sha256=${asset.sha256.orEmpty()}\n")
                    append("installedAt=${System.currentTimeMillis()}\n")
                }
            )
            check(loadRuntime(appContext)) { "Sherpa 运行库加载失败" }
            listener?.onSnapshot(Snapshot(Status.READY, libraryFile.length(), libraryFile.length(), "本地语音组件已准备完成"))
            Result.success(libraryFile)
        } catch (e: CancellationException) {
            // 协程取消时通知监听器并重新抛出(保持取消语义)
            listener?.onSnapshot(Snapshot(Status.CANCELLED, message = "下载已取消"))
            // Rethrowing keeps coroutine cancellation working. The .part file is kept so the next
            // call resumes from its length.
            throw e
        } catch (e: Throwable) {
            // 安全异常或整包已下完时删除临时文件，下次重新下载
            if (e is SecurityException || fileComplete) {
                tempFile.delete()
            }
            listener?.onSnapshot(Snapshot(Status.FAILED, message = e.message ?: "本地语音组件安装失败"))
            Log.e("SherpaRuntimeManager", "runtime download/install failed: $runtimeId", e)
            Result.failure(e)
        }
    }

    // 计算文件的 SHA-256 哈希值
    private fun computeSha256(file: File): String {
        // Hashes the file in 64 KiB reads. The lowercase hex result is compared ignoring case
        // against the asset's sha256.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) {
                    break
                }
                if (read > 0) {
                    digest.update(buffer, 0, read)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * 下载单个文件,支持断点续传
     * @param asset 运行库资产清单
     * @param targetFile 目标文件
     * @param onProgress 进度回调
     */
    private suspend fun downloadFile(
        asset: VoiceModelAsset,
        targetFile: File,
        onProgress: (Long, Long) -> Unit
    ) {
        // 断点续传:若文件已存在且大小>0则从上次断点继续下载
        var resumeFrom = targetFile.length()
        // A null expected size means one request with no Range header, and the loop stops after
        // it.
        val expectedSize = asset.sizeBytes?.takeIf { it > 0L }
        // 若文件已超过期望大小则删除从头开始
        if (expectedSize != null && resumeFrom > expectedSize) {
            targetFile.delete()
            resumeFrom = 0L
        }
        // 进度上报节流:每 1s 或 2MB 上报一次
        var lastProgressAt = 0L
        var reportedBytes = resumeFrom
        while (expectedSize == null || resumeFrom < expectedSize) {
            currentCoroutineContext().ensureActive()
            // 每次请求最多 8MB 的分段
            val rangeEnd = expectedSize?.let { end -> minOf(resumeFrom + 8L * 1024 * 1024 - 1, end - 1L) }
            val request = Request.Builder()
                .url(asset.downloadUrl)
                .header("Accept-Encoding", "identity")
                // Range 头用于断点续传:bytes=起始-结束
                .apply {
                    if (resumeFrom > 0L && rangeEnd != null) {
                        header("Range", "bytes=$resumeFrom-$rangeEnd")
                    }
                }
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                val statusCode = response.code
                // 续传请求却收到 200 则从头开始
                if (resumeFrom > 0L && statusCode == 200) {
                    targetFile.delete()
                    resumeFrom = 0L
                }
                // This runs after the 200 reset, so a 200 has already cleared the partial file.
                // Any status other than 200 or 206 throws.
                check(statusCode == 200 || statusCode == 206) { "Sherpa 运行库下载失败：HTTP ${response.code}" }
                val body = response.body ?: throw IOException("Sherpa 运行库响应为空")
                val contentLength = body.contentLength()
                // 计算总字节数(分段响应用 expectedSize,否则用已下载+contentLength,长度未知时兜底用 expectedSize)
                val totalBytes = when {
                    contentLength >= 0L -> {
                        // For example, a 206 chunk with a 20 MiB expectedSize reports 20 MiB as
                        // the total. A 200 from offset 0 with a contentLength of 20 MiB also
                        // reports 20 MiB.
                        if (statusCode == 206 && rangeEnd != null && expectedSize != null) expectedSize else resumeFrom + contentLength
                    }
                    expectedSize != null -> expectedSize
                    else -> -1L
                }
                // Only a resumed 206 appends. A 200 truncates the file and rewrites it from the
                // start.
                val append = resumeFrom > 0L && statusCode == 206
                var written = 0L
                body.byteStream().use { stream ->
                    stream.buffered(262_144).use { input ->
                        FileOutputStream(targetFile, append).use { output ->
                            output.buffered(262_144).use { bufferedOutput ->
                                val buffer = ByteArray(65_536)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    // Cancellation is checked after every read, so a cancel stops
                                    // the transfer within one 64 KiB buffer.
                                    currentCoroutineContext().ensureActive()
                                    if (read == 0) continue
                                    bufferedOutput.write(buffer, 0, read)
                                    resumeFrom += read
                                    written += read
                                    val now = SystemClock.elapsedRealtime()
                                    // lastProgressAt starts at 0 while elapsedRealtime is large,
                                    // so the first read always reports. After that, a report goes
                                    // out every second or every 2 MiB (2,097,152 bytes).
                                    if (now - lastProgressAt >= 1_000L || resumeFrom - reportedBytes >= 2 * 1_024 * 1_024) {
                                        onProgress(resumeFrom, totalBytes)
                                        lastProgressAt = now
                                        reportedBytes = resumeFrom
                                    }
                                }
                                // 刷新并同步到磁盘
                                bufferedOutput.flush()
                                // Forces the written bytes to storage before the next chunk or the
                                // hash check reads the file.
                                output.fd.sync()
                            }
                        }
                    }
                }
                // An empty body throws here, so the loop cannot spin forever on a server that
                // returns nothing.
                check(written > 0L) { "Sherpa 运行库下载返回空数据" }
                onProgress(resumeFrom, totalBytes)
            }
            // 总大小未知时整包已一次下完
            if (expectedSize == null) break
        }
        // The final callback gives the expected size as the total, or the downloaded byte count
        // when no size is known.
        onProgress(resumeFrom, expectedSize ?: resumeFrom)
    }
}
