/*
 * Downloads, verifies and installs a model archive described by an AsrModelCatalog.ModelSpec into
 * app-private storage, and finds which catalog model is already installed. download runs on the IO
 * dispatcher. It returns early when the spec's version is installed, then checks network and free
 * space and fetches the .tar.bz2 in ranged chunks appended to a partial file. It then checks the
 * archive's hash and size, extracts it into a staging directory, moves the model folder into place
 * and writes a meta file last. Progress and outcome go to an optional Listener as Snapshots.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Keeps no per-download state apart from the shared HTTP client; every path is derived from the
 * spec's modelId, so different specs never share files.
 */
object AsrModelManager {

    /**
     * download emits DOWNLOADING, INSTALLING, then one of READY, FAILED or CANCELLED.
     */
    enum class Status {
        IDLE,
        DOWNLOADING,
        INSTALLING,
        READY,
        FAILED,
        CANCELLED
    }

    /**
     * A totalBytes of -1 means the size is unknown; message carries the user-facing text on READY,
     * FAILED and CANCELLED.
     */
    data class Snapshot(
        val modelId: String,
        val status: Status,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L,
        val message: String? = null
    )

    /**
     * Called synchronously on the IO thread running download, so an implementation has to switch
     * threads itself before touching views.
     */
    fun interface Listener {
        fun onSnapshot(snapshot: Snapshot)
    }

    private const val TAG = "AsrModelManager"
    private const val MODEL_DIR_NAME = "asr-models"
    private const val STAGING_SUFFIX = ".staging"
    private const val META_FILE = ".model.meta"
    /**
     * A progress report fires when 1 s has passed or 2 MiB have arrived since the last report,
     * whichever comes first.
     */
    private const val PROGRESS_INTERVAL_MS = 1_000L
    private const val PROGRESS_MIN_DELTA = 2L * 1024L * 1024L
    /**
     * Each ranged request asks for at most 8 MiB.
     */
    private const val RANGE_CHUNK_BYTES = 8L * 1024L * 1024L

    /**
     * Built on first use with default settings and shared by every download.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * Tries the user's selected model first, then catalog order; distinctBy drops the second copy
     * of the selected one. The version is not checked, so any complete install with a meta file
     * qualifies.
     */
    fun findInstalledSpec(context: Context): AsrModelCatalog.ModelSpec? {
        val preferred = AsrModelCatalog.findById(AsrPreferences.getSelectedModelId(context))
        val candidates = listOfNotNull(preferred) + AsrModelCatalog.models
        return candidates.distinctBy { it.modelId }.firstOrNull { isInstalledWithMeta(getModelDir(context, it), it) }
    }

    fun getModelDir(context: Context, spec: AsrModelCatalog.ModelSpec): File {
        return File(
            File(context.applicationContext.filesDir, MODEL_DIR_NAME),
            spec.modelId
        )
    }

    /**
     * Matches a whole trimmed line, so "version=3" does not accept a meta line "version=30".
     */
    fun isVersionInstalled(context: Context, spec: AsrModelCatalog.ModelSpec): Boolean {
        val dir = getModelDir(context, spec)
        if (!isInstalledWithMeta(dir, spec)) return false
        val metaFile = File(dir, META_FILE).takeIf { it.isFile } ?: return false
        return metaFile.useLines(Charsets.UTF_8) { lines ->
            lines.any { line -> line.trim() == "version=${spec.version}" }
        }
    }

    /**
     * Same file checks as hasModelFiles plus the meta file, which is written only after a
     * successful move.
     */
    private fun isInstalledWithMeta(dir: File, spec: AsrModelCatalog.ModelSpec): Boolean {
        return dir.isDirectory &&
            spec.requiredFiles.all { File(dir, it).isFile } &&
            File(dir, spec.encoderFile).isFile &&
            File(dir, spec.decoderFile).isFile &&
            File(dir, spec.joinerFile).isFile &&
            File(dir, META_FILE).isFile
    }

    suspend fun download(
        context: Context,
        spec: AsrModelCatalog.ModelSpec,
        listener: Listener?
    ): Result<File> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // The root must exist before StatFs reads it.
        val modelsRoot = File(appContext.filesDir, MODEL_DIR_NAME).apply { mkdirs() }
        val finalDir = getModelDir(appContext, spec)
        // The archive and staging paths sit beside the final directory and are keyed by modelId,
        // so a later call finds the same partial archive to resume.
        val archiveFile = File(modelsRoot, "${spec.modelId}.tar.bz2")
        val staging = File(modelsRoot, "${spec.modelId}$STAGING_SUFFIX")

        // An installed version needs no network, and any leftover archive is left as it is.
        if (isVersionInstalled(appContext, spec)) {
            listener?.onSnapshot(
                Snapshot(spec.modelId, Status.READY, message = "模型已安装")
            )
            return@withContext Result.success(finalDir)
        }

        if (!hasNetwork(appContext)) {
            val error = IOException("当前没有可用网络")
            listener?.onSnapshot(Snapshot(spec.modelId, Status.FAILED, message = error.message))
            return@withContext Result.failure(error)
        }

        // 校验存储空间
        val freeBytes = StatFs(modelsRoot.absolutePath).availableBytes
        // Free space must strictly exceed download size plus minimumBytes; with 200 MiB and 150
        // MiB that is over 350 MiB, though the message cites only the 200 MiB.
        val requiredBytes = spec.estimatedDownloadBytes + spec.minimumBytes
        if (freeBytes <= requiredBytes) {
            val error = IOException(
                "存储空间不足，至少需要 ${spec.estimatedDownloadBytes / 1024 / 1024}MB 可用空间"
            )
            listener?.onSnapshot(Snapshot(spec.modelId, Status.FAILED, message = error.message))
            return@withContext Result.failure(error)
        }

        // Set once the archive is whole: checks or an install that fail after that would fail the
        // same way on the same bytes.
        var archiveComplete = false
        try {
            // Reports the existing partial length, which downloadToFile may still discard;
            // totalBytes stays -1 here.
            listener?.onSnapshot(
                Snapshot(spec.modelId, Status.DOWNLOADING, downloadedBytes = archiveFile.length(), message = null)
            )

            downloadToFile(spec, archiveFile) { downloaded, total ->
                listener?.onSnapshot(
                    Snapshot(
                        modelId = spec.modelId,
                        status = Status.DOWNLOADING,
                        downloadedBytes = downloaded,
                        totalBytes = total,
                        message = null
                    )
                )
            }
            archiveComplete = true

            // The hash is checked only when the spec supplies one; sha256Hex yields lowercase,
            // hence the case-insensitive compare.
            spec.expectedSha256?.let { expected ->
                val actual = sha256Hex(archiveFile)
                if (!actual.equals(expected, ignoreCase = true)) {
                    throw IllegalStateException("模型包校验失败")
                }
            }
            // This size floor applies whether or not a hash was given.
            if (archiveFile.length() < spec.minimumBytes) {
                throw IllegalStateException("模型包大小异常")
            }

            listener?.onSnapshot(
                Snapshot(
                    modelId = spec.modelId,
                    status = Status.INSTALLING,
                    downloadedBytes = archiveFile.length(),
                    totalBytes = archiveFile.length(),
                    message = null
                )
            )

            // Clears a staging tree left by an earlier aborted run so stale files cannot satisfy
            // hasModelFiles.
            if (staging.exists()) {
                staging.deleteRecursively()
            }
            staging.mkdirs()
            extractTarBz2(archiveFile, staging)

            // The archive may put the files at its root or inside one top-level folder;
            // findModelDir returns whichever holds them.
            val extractedDir = findModelDir(staging, spec)
            if (!hasModelFiles(extractedDir, spec)) {
                throw IllegalStateException("模型文件不完整")
            }

            if (finalDir.exists()) {
                finalDir.deleteRecursively()
            }
            // Both directories are under the same models root, so renameTo is a move within one
            // filesystem.
            if (!extractedDir.renameTo(finalDir)) {
                throw IllegalStateException("模型目录切换失败")
            }

            // Written after the move because isInstalledWithMeta requires it; a crash before this
            // line leaves the directory not counted as installed.
            File(finalDir, META_FILE).writeText("id=${spec.modelId}\nversion=${spec.version}\ninstalledAt=${System.currentTimeMillis()}\n")
            // The archive is kept until install succeeds, so a failed download can resume from its
            // length.
            archiveFile.delete()

            listener?.onSnapshot(
                Snapshot(spec.modelId, Status.READY, message = "模型安装完成")
            )
            Result.success(finalDir)
        } catch (error: Throwable) {
            // Staging is always cleared on failure. The archive is deleted on SecurityException and
            // when it was whole, so the next run downloads it again.
            staging.deleteRecursively()
            // Returning before the deletion below keeps even a complete archive on cancel, and
            // rethrowing lets the caller's coroutine see the cancellation.
            if (error is CancellationException) {
                listener?.onSnapshot(
                    Snapshot(spec.modelId, Status.CANCELLED, message = "下载已取消")
                )
                throw error
            }
            // Other failures before the archive is whole, such as HTTP or network errors, keep the
            // partial file for a later resume.
            if (error is SecurityException || archiveComplete) {
                archiveFile.delete()
            }
            val errMsg = error.message ?: "模型安装失败"
            listener?.onSnapshot(
                Snapshot(spec.modelId, Status.FAILED, message = errMsg)
            )
            Log.e(TAG, "download/install failed: ${spec.modelId}", error)
            Result.failure(error)
        }
    }

    private fun hasNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // From API 23 the active network must report the INTERNET capability; older versions only
        // ask whether the active network is connected.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return false
            cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } else {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo
            info?.isConnected == true
        }
    }

    /**
     * Resumes from the target's current length and requests Range chunks until the length reaches
     * the spec's estimated size. Example: 20 MiB expected, 5 MiB present, gives ranges
     * 5242880-13631487 then 13631488-20971519.
     */
    private suspend fun downloadToFile(
        spec: AsrModelCatalog.ModelSpec,
        target: File,
        onProgress: (Long, Long) -> Unit
    ) {
        var downloaded = target.length()
        val knownTotal = spec.estimatedDownloadBytes.takeIf { it > 0L }
        // A partial file with no expected total, or longer than it, cannot be resumed, so the
        // download restarts from zero.
        if (knownTotal == null || downloaded > knownTotal) {
            target.delete()
            downloaded = 0L
        }
        target.parentFile?.mkdirs()
        var lastReportedBytes = downloaded
        var lastReportAt = 0L

        // With no known total the loop runs once, as a single request without Range.
        while (knownTotal == null || downloaded < knownTotal) {
            coroutineContext.ensureActive()
            val chunkEnd = if (knownTotal == null) {
                null
            } else {
                min(downloaded + RANGE_CHUNK_BYTES - 1L, knownTotal - 1L)
            }
            val request = Request.Builder()
                .url(spec.archiveUrl)
                .apply {
                    // Uncompressed bytes keep the counted length equal to file offsets, which the
                    // Range start relies on.
                    header("Accept-Encoding", "identity")
                    if (chunkEnd != null) {
                        header("Range", "bytes=$downloaded-$chunkEnd")
                    }
                }
                .get()
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (response.code != 200 && response.code != 206) {
                    throw IllegalStateException("模型下载 HTTP ${response.code}")
                }
                // A 200 to a resumed request would restart the body from byte zero and corrupt the
                // appended file.
                if (downloaded > 0L && response.code != 206) {
                    throw IllegalStateException("模型下载服务器未支持断点 Range")
                }
                val body = response.body ?: throw IOException("模型下载响应为空")
                val contentLength = body.contentLength()
                // For a ranged 206 the total is the expected size; otherwise it is bytes so far
                // plus this body, or -1 when neither is known.
                val total = if (contentLength >= 0L) {
                    if (response.code == 206 && chunkEnd != null && knownTotal != null) {
                        knownTotal
                    } else {
                        downloaded + contentLength
                    }
                } else {
                    knownTotal ?: -1L
                }
                val bytesBeforeChunk = downloaded
                body.byteStream().use { rawInput ->
                    BufferedInputStream(rawInput, 256 * 1024).use { input ->
                        FileOutputStream(target, downloaded > 0L).use { rawOutput ->
                            BufferedOutputStream(rawOutput, 256 * 1024).use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    // Cancellation is checked after each read; the use blocks
                                    // still flush and close, so bytes already written stay for a
                                    // resume.
                                    coroutineContext.ensureActive()
                                    if (read == 0) continue
                                    output.write(buffer, 0, read)
                                    downloaded += read
                                    val now = SystemClock.elapsedRealtime()
                                    val deltaSinceLast = downloaded - lastReportedBytes
                                    // lastReportAt starts at 0, so the first read always reports.
                                    if (now - lastReportAt >= PROGRESS_INTERVAL_MS ||
                                        deltaSinceLast >= PROGRESS_MIN_DELTA
                                    ) {
                                        lastReportAt = now
                                        lastReportedBytes = downloaded
                                        onProgress(downloaded, total)
                                    }
                                }
                                output.flush()
                                // Syncs each chunk to disk so the file length a later resume reads
                                // matches bytes actually stored.
                                rawOutput.fd.sync()
                            }
                        }
                    }
                }
                // An empty body would leave downloaded unchanged and loop forever on the same
                // range.
                if (downloaded - bytesBeforeChunk <= 0L) {
                    throw IllegalStateException("模型下载返回空数据")
                }
                onProgress(downloaded, total)
            }
            // With no expected total the one request without a Range brought the whole file.
            if (knownTotal == null) break
        }
        // With no known total the final report uses the byte count as the total.
        onProgress(downloaded, knownTotal ?: downloaded)
    }

    private fun extractTarBz2(archiveFile: File, outputDir: File) {
        // The trailing separator stops a sibling path that shares the prefix, such as "<dir>x",
        // from passing the check below; it is added to each entry too, so "." (outputDir) passes.
        val canonicalOutput = outputDir.canonicalPath + File.separator
        FileInputStream(archiveFile).use { fileInput ->
            BZip2CompressorInputStream(BufferedInputStream(fileInput)).use { bzip2Input ->
                TarArchiveInputStream(bzip2Input).use { tarInput ->
                    while (true) {
                        val entry = tarInput.nextTarEntry ?: break
                        // Backslashes become slashes and leading slashes are trimmed, so absolute
                        // entry names resolve inside outputDir; "../x" still resolves outside and
                        // is rejected below.
                        val name = entry.name.replace('\\', '/').trim('/')
                        val output = File(outputDir, name)
                        if (!(output.canonicalPath + File.separator).startsWith(canonicalOutput)) {
                            throw IllegalStateException("检测到不安全的模型路径")
                        }
                        if (entry.isDirectory) {
                            output.mkdirs()
                            continue
                        }
                        output.parentFile?.mkdirs()
                        // Every non-directory entry is written as a regular file from the tar
                        // stream's current entry.
                        FileOutputStream(output).use { outStream ->
                            tarInput.copyTo(outStream, 64 * 1024)
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the root and its direct subdirectories only; if several match, the first in
     * listFiles order wins, which is unspecified.
     */
    private fun findModelDir(root: File, spec: AsrModelCatalog.ModelSpec): File {
        if (hasModelFiles(root, spec)) return root
        return root.listFiles()
            ?.filter { it.isDirectory }
            ?.firstOrNull { hasModelFiles(it, spec) }
            ?: throw IOException("压缩包目录结构不受支持")
    }

    /**
     * No meta check, because it is used on staging before the meta file exists.
     */
    private fun hasModelFiles(dir: File, spec: AsrModelCatalog.ModelSpec): Boolean {
        return dir.isDirectory &&
            spec.requiredFiles.all { File(dir, it).isFile } &&
            File(dir, spec.encoderFile).isFile &&
            File(dir, spec.decoderFile).isFile &&
            File(dir, spec.joinerFile).isFile
    }

    /**
     * Streams the file in 64 KiB reads, so memory use does not grow with archive size.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                if (read > 0) {
                    digest.update(buffer, 0, read)
                }
            }
        }
        // Two lowercase hex digits per byte give a 64-character string.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
