// Stand-in for the app's backend, run inside the test JVM over HTTPS on localhost (mockwebserver +
// okhttp-tls): runtime config, the voice-model manifest and its files (with Range 206), event
// intake, and identity status / SMS challenge / bind, where the SMS gateway only prints the code.
// The files it serves are stand-ins as well, made once per JVM: model and wake archives of random
// bytes under the file names the app requires, and a sherpa runtime that is a real shared library
// for this machine (built with gcc) that loads and does nothing.
package com.ixvelia.stubs.backend

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn private constructor(dir: File, held: HeldCertificate) : Closeable {
    private class Asset(val type: String, val modelId: String, val version: Int?, val displayName: String?, val file: File) {
        val sha256: String = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    private class Challenge(val phone: String, val deviceId: String, val code: String, val expiresAt: Long)

    private val server = MockWebServer()
    private val archives = listOf(
        Asset("ASR", "zipformer-zh-large-int8-2025-06-30", 20250630, "中文高精度流式语音包", File(dir, "zipformer-zh-large-int8-2025-06-30.tar.bz2")),
        Asset("ASR", "zipformer-zh-lite-14m-2023-02-23", 20230223, "中文轻量流式语音包", File(dir, "zipformer-zh-lite-14m-2023-02-23.tar.bz2")),
        Asset("KWS", WAKE_ID, 20240101, "唤醒词模型", File(dir, "$WAKE_ID.tar.bz2")),
    )
    private val runtime = Asset("SHERPA_RUNTIME", "", null, null, File(dir, "libsherpa-onnx-jni.so"))
    private val eventLog = mutableListOf<JSONObject>()
    private val requestLog = mutableListOf<String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val certified = ConcurrentHashMap<String, Boolean>()
    @Volatile private var smsFailure: JSONObject? = null

    /** Asset types or model ids left out of the manifest. */
    val withheld: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Asset types or model ids whose manifest entry gives size 0, that is, unknown. */
    val unsized: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Model ids whose files arrive with one byte altered. */
    val corrupted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Files are sent at about 3 MB/s, so a download can be stopped midway. */
    @Volatile var slowFiles = false
    /** When set, runtime config answers with an error carrying this message. */
    @Volatile var runtimeConfigError: String? = null

    val url: String
    val events: List<JSONObject> get() = synchronized(eventLog) { eventLog.toList() }
    /** Each file request as "<path> <Range header or ->", in arrival order. */
    val fileRequests: List<String> get() = synchronized(requestLog) { requestLog.toList() }

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                answer(request)
            } catch (e: Exception) {
                reply(JSONObject().put("code", 500).put("message", e.toString()), 500)
            }
        }
        server.start()
        url = "https://localhost:${server.port}"
    }

    fun smsCode(phone: String): String? = codes[phone]

    fun failNextSms(code: Int, message: String, retryAfterSeconds: Long? = null) {
        smsFailure = JSONObject().put("code", code).put("message", message)
            .apply { if (retryAfterSeconds != null) put("data", JSONObject().put("retryAfterSeconds", retryAfterSeconds)) }
    }

    fun setCertified(deviceId: String, certified: Boolean) {
        this.certified[deviceId] = certified
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val path = requestUrl.encodedPath
        val body = if (request.method == "POST") JSONObject(request.body.readUtf8()) else JSONObject()
        return when (path) {
            "/api/runtime-config" -> runtimeConfigError?.let { reply(JSONObject().put("code", 5001).put("message", it)) }
                ?: ok(JSONObject().put("apiBase", "$url/api").put("platform", requestUrl.queryParameter("platform"))
                    .put("channel", requestUrl.queryParameter("channel")).put("versionCode", requestUrl.queryParameter("versionCode")))
            "/api/voice-models/manifest" -> ok(manifest(requestUrl))
            "/api/events" -> {
                synchronized(eventLog) { eventLog += body }
                reply(JSONObject().put("code", 0))
            }
            "/api/identity/status" -> ok(JSONObject().put("certified", certified[requestUrl.queryParameter("deviceId")] == true))
            "/api/identity/sms" -> sms(body)
            "/api/identity/bind" -> bind(body)
            else -> if (path.startsWith("/files/")) file(path.removePrefix("/files/"), request.getHeader("Range"))
            else reply(JSONObject().put("code", 404).put("message", "not found"), 404)
        }
    }

    private fun manifest(requestUrl: HttpUrl): JSONObject {
        val abi = requestUrl.queryParameter("abi").orEmpty()
        val assets = JSONArray()
        fun add(asset: Asset, modelId: String, name: String) {
            if (asset.type in withheld || modelId in withheld) return
            assets.put(JSONObject().put("type", asset.type).put("modelId", modelId).put("version", asset.version)
                .put("displayName", asset.displayName).put("downloadUrl", "$url/files/$name")
                .put("sha256", asset.sha256)
                .put("sizeBytes", if (asset.type in unsized || modelId in unsized) 0L else asset.file.length()))
        }
        archives.forEach { add(it, it.modelId, it.file.name) }
        if (abi.isNotBlank()) {
            // The runtime is this machine's library whichever ABI the app names.
            add(runtime, "sherpa-onnx-jni-1.12.15-$abi", "sherpa-onnx-jni-1.12.15-$abi.so")
        }
        return JSONObject().put("platform", requestUrl.queryParameter("platform") ?: "android")
            .put("appChannel", requestUrl.queryParameter("channel")).put("generatedAt", System.currentTimeMillis())
            .put("assets", assets)
    }

    private fun file(name: String, range: String?): MockResponse {
        synchronized(requestLog) { requestLog += "/files/$name ${range ?: "-"}" }
        val modelId = name.removeSuffix(".tar.bz2").removeSuffix(".so")
        val file = if (name.startsWith("sherpa-onnx-jni-1.12.15-") && name.endsWith(".so")) runtime.file
        else archives.firstOrNull { it.file.name == name }?.file
            ?: return reply(JSONObject().put("code", 404).put("message", "not found"), 404)
        val size = file.length()
        var start = 0L
        var end = size - 1
        if (range != null) {
            // Range parsing is narrower than HTTP's. Only a single "bytes=start-" or
            // "bytes=start-end" form matches. A suffix range such as bytes=-500, a list of ranges,
            // or any header that fails the pattern sets start to size and gets 416. HTTP instead
            // has a server send the last N bytes for a suffix range, and lets it ignore an invalid
            // Range header and send the whole file with 200.
            val match = Regex("bytes=(\\d+)-(\\d*)").matchEntire(range.trim())
            start = match?.groupValues?.get(1)?.toLong() ?: size
            end = minOf(match?.groupValues?.get(2)?.toLongOrNull() ?: (size - 1), size - 1)
            if (start > end) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        }
        val bytes = ByteArray((end - start + 1).toInt())
        RandomAccessFile(file, "r").use { it.seek(start); it.readFully(bytes) }
        val flipAt = size / 2
        if (modelId in corrupted && flipAt in start..end) {
            bytes[(flipAt - start).toInt()] = bytes[(flipAt - start).toInt()].toInt().inv().toByte()
        }
        val response = MockResponse().setResponseCode(if (range != null) 206 else 200)
            .setHeader("Content-Type", "application/octet-stream").setHeader("Accept-Ranges", "bytes")
            .setBody(Buffer().write(bytes))
        if (range != null) response.setHeader("Content-Range", "bytes $start-$end/$size")
        if (slowFiles) response.throttleBody(64 * 1024L, 20, TimeUnit.MILLISECONDS)
        return response
    }

    private fun sms(body: JSONObject): MockResponse {
        smsFailure?.let {
            smsFailure = null
            return reply(it)
        }
        val phone = body.getString("phone")
        val code = "%06d".format(random.nextInt(1_000_000))
        val token = UUID.randomUUID().toString()
        codes[phone] = code
        challenges[token] = Challenge(phone, body.getString("deviceId"), code, System.currentTimeMillis() + 300_000L)
        println("SMS to $phone: $code")
        return ok(JSONObject().put("challengeToken", token).put("expiresInSeconds", 300))
    }

    private fun bind(body: JSONObject): MockResponse {
        val challenge = challenges[body.optString("challengeToken")]
        if (challenge == null || challenge.expiresAt < System.currentTimeMillis() ||
            challenge.phone != body.optString("phone") || challenge.deviceId != body.optString("deviceId")
        ) {
            return reply(JSONObject().put("code", 1008).put("message", "验证码已失效，请重新获取"))
        }
        if (challenge.code != body.optString("code")) {
            return reply(JSONObject().put("code", 1007).put("message", "验证码错误"))
        }
        challenges.remove(body.optString("challengeToken"))
        certified[challenge.deviceId] = true
        return ok(JSONObject().put("certified", true))
    }

    private fun ok(data: JSONObject) = reply(JSONObject().put("code", 0).put("data", data))

    private fun reply(json: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    companion object {
        private const val WAKE_ID = "kws-zipformer-wenetspeech-3.3m-2024-01-01"
        private const val DIR_PROPERTY = "backend.standin.dir"
        private const val STORE_PASSWORD = "changeit"
        private val random = SecureRandom()

        /**
         * Starts the server, makes this JVM trust it, and points remotecontrol.api.hosts at it. The
         * certificate is the same for the whole JVM, but an HTTP client built before the first start
         * keeps the trust it was built with.
         */
        fun start(): BackendStandIn {
            val dir = servedFiles()
            val pem = File(dir, "localhost.pem")
            val held = HeldCertificate.decode(pem.readText())
            val store = File(dir, "truststore.p12")
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            return BackendStandIn(dir, held).also { System.setProperty("remotecontrol.api.hosts", it.url) }
        }

        /** The files, the certificate and the trust store, made once per JVM (the system properties are
         * JVM-wide, whichever class loader runs this). */
        private fun servedFiles(): File = synchronized(System.getProperties()) {
            System.getProperty(DIR_PROPERTY)?.let { return File(it) }
            val dir = kotlin.io.path.createTempDirectory("backend-stand-in").toFile()
            Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
            val noise = Random()
            fun randomBytes(size: Int) = ByteArray(size).also(noise::nextBytes)
            val tokens = (0 until 500).joinToString("") { "tok$it $it\n" }.toByteArray()
            // root is the top directory entry; "./" is what `tar -C <dir> .` writes.
            fun archive(id: String, files: List<String>, extra: Map<String, ByteArray> = emptyMap(), root: String = "$id/") = thread {
                BZip2CompressorOutputStream(File(dir, "$id.tar.bz2").outputStream().buffered(), 1).use { bz ->
                    TarArchiveOutputStream(bz).use { tar ->
                        tar.putArchiveEntry(TarArchiveEntry(root))
                        tar.closeArchiveEntry()
                        val content = mapOf("tokens.txt" to tokens) + files.mapIndexed { i, name ->
                            // The encoder carries the bulk: random bytes keep the archive over 10 MiB.
                            name to randomBytes(if (i == 0) 10_800_000 else 200_000)
                        } + extra
                        content.forEach { (name, bytes) ->
                            tar.putArchiveEntry(TarArchiveEntry("$root$name").apply { size = bytes.size.toLong() })
                            tar.write(bytes)
                            tar.closeArchiveEntry()
                        }
                    }
                }
            }
            val archiving = listOf(
                archive("zipformer-zh-large-int8-2025-06-30", listOf("encoder.int8.onnx", "decoder.onnx", "joiner.int8.onnx")),
                archive(
                    "zipformer-zh-lite-14m-2023-02-23",
                    listOf("encoder-epoch-99-avg-1.int8.onnx", "decoder-epoch-99-avg-1.int8.onnx", "joiner-epoch-99-avg-1.int8.onnx"),
                    root = "./",
                ),
                archive(
                    WAKE_ID,
                    listOf(
                        "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                        "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                        "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                    ),
                    mapOf("keywords.txt" to "x iǎo h āi @小嗨\n".toByteArray()),
                ),
            )
            // A shared library that loads and does nothing; the padding keeps it over the 1 MiB the
            // runtime check wants.
            val pad = File(dir, "pad.bin").apply { writeBytes(randomBytes(1_200_000)) }
            val source = File(dir, "runtime.c").apply {
                writeText("__asm__(\".section .rodata\\n.incbin \\\"${pad.absolutePath}\\\"\\n.previous\");\nint sherpa_stand_in(void) { return 0; }\n")
            }
            val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-o", File(dir, "libsherpa-onnx-jni.so").path, source.path)
                .inheritIO().start()
            check(gcc.waitFor() == 0) { "gcc failed to build the runtime stand-in" }
            archiving.forEach { it.join() }
            val held = HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
                .duration(7, TimeUnit.DAYS).build()
            File(dir, "localhost.pem").writeText(held.certificatePem() + held.privateKeyPkcs8Pem())
            // The JDK's own CAs plus this certificate; OkHttp's JDK platform builds its trust manager
            // from javax.net.ssl.trustStore when a client is built.
            val store = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), STORE_PASSWORD.toCharArray())
            store.setCertificateEntry("backend-stand-in", held.certificate)
            File(dir, "truststore.p12").outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
            System.setProperty(DIR_PROPERTY, dir.path)
            dir
        }
    }
}
