/*
 * Downloads a keyword-spotting model archive over HTTPS in ranged chunks, checks it, unpacks it
 * into a staging folder and moves the model folder into place under the app's files directory.
 * download runs the whole flow on the IO dispatcher: it validates the asset, skips work when
 * isInstalled matches the version, calls downloadTo, optionally compares sha256, then
 * extractArchive, and finally writes the keyword list and a metadata file. Progress reaches the
 * caller only through Listener snapshots; the Result carries the installed directory or the
 * failure. Every path derives from WAKE_MODEL_ID under one root folder.
 */
package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/** 下载并安装可配置关键词唤醒模型。 */
internal object WakeWordModelManager {
    interface Listener {
        fun onSnapshot(snapshot: Snapshot)
    }

    /**
     * A totalBytes of -1 means the size is unknown; READY and FAILED snapshots carry only a
     * message.
     */
    data class Snapshot(
        val status: Status,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L,
        val message: String? = null,
    )

    enum class Status {
        DOWNLOADING,
        INSTALLING,
        READY,
        FAILED,
        CANCELLED,
    }

    /**
     * Returns the model directory on success, or a failed Result after a FAILED snapshot.
     * Cancellation is rethrown instead, so the coroutine stops without reporting failure.
     */
    suspend fun download(
        context: Context,
        asset: VoiceModelAsset,
        listener: Listener?,
    ): Result<File> = withContext(Dispatchers.IO) {
        val root = File(context.applicationContext.filesDir, "wake-word-models").also { it.mkdirs() }
        val target = modelDirectory(context)
        val tarFile = File(root, "$WAKE_MODEL_ID.tar.bz2")
        val staging = File(root, "$WAKE_MODEL_ID.staging")
        // Set once the archive is whole: checks or an install that fail after that would fail the
        // same way on the same bytes.
        var archiveComplete = false

        runCatching {
            check(
                asset.type.contains("KWS") &&
                    asset.modelId == WAKE_MODEL_ID,
            ) { "唤醒模型清单不匹配" }
            check(asset.downloadUrl.startsWith("https://")) { "唤醒包下载地址不安全" }
            // An already installed matching version only refreshes the keyword file, with no
            // network call.
            if (isInstalled(context, asset.version)) {
                listener?.onSnapshot(Snapshot(Status.READY, message = "唤醒包已安装"))
                ensureKeywordsFile(context)
                return@runCatching target
            }
            // The first snapshot reports the bytes of any partial archive left by an earlier
            // attempt, which is where a resume starts.
            listener?.onSnapshot(Snapshot(Status.DOWNLOADING, tarFile.length(), -1L))
            downloadTo(asset, tarFile) { done, total ->
                listener?.onSnapshot(Snapshot(Status.DOWNLOADING, done, total))
            }
            archiveComplete = true
            val expectedSha = asset.sha256
            if (expectedSha != null) {
                check(sha256(tarFile).equals(expectedSha, ignoreCase = true)) { "唤醒包校验失败" }
            }
            // Requires at least 10 MiB or the manifest minimum, whichever is larger; a
            // minimumBytes of 4 MiB still demands 10 MiB.
            check(tarFile.length() >= maxOf(10L * 1024 * 1024, asset.minimumBytes ?: 0L)) { "唤醒包文件大小异常" }

            listener?.onSnapshot(
                Snapshot(
                    Status.INSTALLING,
                    tarFile.length(),
                    tarFile.length(),
                ),
            )
            // Staging is wiped first so files from an earlier extraction cannot mix into this one.
            if (staging.exists()) staging.deleteRecursively()
            staging.mkdirs()
            extractArchive(archive = tarFile, destDir = staging)
            // The model files may sit directly in staging or inside a top-level folder; the first
            // child holding all required files is taken.
            val extracted = if (isModelDirectory(staging)) {
                staging
            } else {
                staging.listFiles()?.firstOrNull { isModelDirectory(it) }
            }
            if (extracted == null) throw IOException("唤醒包文件不完整")
            if (target.exists()) target.deleteRecursively()
            check(extracted.renameTo(target)) { "唤醒包安装失败" }
            ensureKeywordsFile(context)
            // isInstalled later matches against the version line written here; a null version is
            // stored as 0.
            File(target, ".model.meta").writeText(
                "id=$WAKE_MODEL_ID\nversion=${asset.version ?: 0}\ninstalledAt=${System.currentTimeMillis()}\n",
            )
            // The archive is removed after a successful install; a failed download leaves it for
            // the next attempt to resume.
            tarFile.delete()
            listener?.onSnapshot(Snapshot(Status.READY, message = "唤醒包安装完成"))
            target
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // A whole archive that failed is dropped, so the next attempt downloads it again.
            if (archiveComplete) tarFile.delete()
            listener?.onSnapshot(Snapshot(Status.FAILED, message = throwable.message ?: "唤醒包安装失败"))
            Log.e(TAG, "KWS download/install failed", throwable)
        }
    }

    private const val TAG = "WakeWordModelManager"
    const val WAKE_MODEL_ID = "kws-zipformer-wenetspeech-3.3m-2024-01-01"
    /**
     * ensureKeywordsFile writes this text verbatim and rewrites the file whenever its contents
     * differ.
     */
    private const val WAKE_KEYWORDS =
        "x iǎo h āi zh ù sh ǒu @小嗨助手\nx iǎo h āi x iǎo h āi @小嗨小嗨\nh āi x iǎo h āi @嗨小嗨\nx iǎo h āi @小嗨\n"
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    /**
     * A directory counts as a model only when each of these files exists in it.
     */
    private val requiredFiles = listOf(
        "tokens.txt",
        "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
        "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
        "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
    )

    private suspend fun downloadTo(
        asset: VoiceModelAsset,
        target: File,
        progress: (Long, Long) -> Unit,
    ) {
        // The partial file's length is the offset the next range request starts from.
        var current = target.length()
        val total = asset.sizeBytes?.takeIf { it > 0L }
        // A partial file with no declared size, or longer than it, cannot be resumed, so the
        // download restarts from zero.
        if (total == null || current > total) {
            target.delete()
            current = 0L
        }
        target.parentFile?.mkdirs()
        var lastProgressAt = 0L
        var reportedBytes = current
        // With a known total, each pass requests one range; with no total, a single unranged
        // request fetches the whole body and the loop ends after it.
        while (total == null || current < total) {
            coroutineContext.ensureActive()
            // end is inclusive: from offset 0 with a 20 MiB total, the first range is
            // bytes=0-8388607 and the last stops at total minus 1.
            val end = total?.let { minOf(current + RANGE_CHUNK_BYTES - 1L, it - 1L) }
            val request = Request.Builder()
                .url(asset.downloadUrl)
                .header("Accept-Encoding", "identity")
                .apply { if (end != null) header("Range", "bytes=$current-$end") }
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val fullBody = response.code == 200
                val resumed = response.code == 206
                if (!fullBody && !resumed) error("唤醒包下载失败：HTTP ${response.code}")
                // A 200 reply on a non-zero offset would append the whole file again, so only 206
                // is accepted once bytes exist.
                if (current != 0L && !resumed) error("唤醒包下载服务器未支持断点 Range")
                val body = response.body ?: throw IOException("唤醒包下载响应为空")
                // For a 206 the declared total is reported; otherwise the offset plus the body
                // length, falling back to total or -1.
                val expected = body.contentLength().takeIf { it >= 0L }
                    ?.let { if (resumed && total != null) total else current + it }
                    ?: total ?: -1L
                var wroteThisRange = 0L
                // Append mode is used only when bytes already exist, so a fresh download truncates
                // any stale file.
                body.byteStream().buffered(256 * 1024).use { input ->
                    FileOutputStream(target, current > 0L).use { fileOutput ->
                        fileOutput.buffered(256 * 1024).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                coroutineContext.ensureActive()
                                if (read == 0) continue
                                output.write(buffer, 0, read)
                                current += read
                                wroteThisRange += read
                                val now = SystemClock.elapsedRealtime()
                                // Progress is reported at most about once a second unless 2 MiB
                                // have arrived since the last report.
                                if (now - lastProgressAt >= 1_000L ||
                                    current - reportedBytes >= 2L * 1024 * 1024
                                ) {
                                    lastProgressAt = now
                                    reportedBytes = current
                                    progress(current, expected)
                                }
                            }
                            output.flush()
                            // Syncing before the next range makes the file length a durable resume
                            // point.
                            fileOutput.fd.sync()
                        }
                    }
                }
                // A range that delivered no bytes would otherwise repeat the same offset forever.
                check(wroteThisRange > 0L) { "唤醒包下载返回空数据" }
                progress(current, expected)
            }
            // 总大小未知时整包已一次下完
            if (total == null) break
        }
        // With no declared total, the byte count also stands for the total.
        progress(current, total ?: current)
    }

    /**
     * 用 Apache Commons Compress 解 .tar.bz2。
     */
    private fun extractArchive(archive: File, destDir: File) {
        archive.inputStream().use { fis ->
            BZip2CompressorInputStream(BufferedInputStream(fis)).use { bz2In ->
                TarArchiveInputStream(bz2In).use { tarIn ->
                    while (true) {
                        val entry = tarIn.nextTarEntry ?: break
                        val out = File(destDir, entry.name)
                        // 路径安全校验，避免 ../ 逃逸
                        val canonicalDest = destDir.canonicalFile
                        val canonicalOut = out.canonicalFile
                        // Comparing canonical paths rejects entries whose names resolve outside
                        // destDir before anything is written.
                        if (!canonicalOut.toPath().startsWith(canonicalDest.toPath())) {
                            throw IOException("唤醒包包含非法路径")
                        }
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            // copyTo reads only the current entry, since the tar stream reports
                            // end of input at each entry boundary.
                            out.outputStream().use { sink ->
                                tarIn.copyTo(sink, bufferSize = 8 * 1024)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun ensureKeywordsFile(context: Context): File {
        val file = File(modelDirectory(context), "ixvelia_keywords.txt")
        // The file is rewritten only on mismatch; the model directory must already exist for
        // writeText to succeed.
        if (!file.isFile || file.readText() != WAKE_KEYWORDS) {
            file.writeText(WAKE_KEYWORDS)
        }
        return file
    }

    private fun isModelDirectory(file: File): Boolean {
        if (!file.isDirectory) return false
        return requiredFiles.all { File(file, it).isFile }
    }

    fun isInstalled(context: Context, version: Int?): Boolean {
        val dir = modelDirectory(context)
        if (!dir.isDirectory || requiredFiles.any { !File(dir, it).isFile }) return false
        if (!File(dir, "keywords.txt").isFile || !File(dir, ".model.meta").isFile) return false
        // A null version accepts any install; otherwise a trimmed line exactly equal to version=N
        // must appear.
        return version == null || File(dir, ".model.meta").readLines()
            .any { it.trim() == "version=$version" }
    }

    fun modelDirectory(context: Context): File = File(
        File(context.applicationContext.filesDir, "wake-word-models"),
        WAKE_MODEL_ID,
    )

    /**
     * Each ranged request fetches at most 8 MiB.
     */
    private const val RANGE_CHUNK_BYTES = 8L * 1024 * 1024
}
