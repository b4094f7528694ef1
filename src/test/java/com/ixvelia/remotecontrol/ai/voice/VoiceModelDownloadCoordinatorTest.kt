/*
 * Runs VoiceModelDownloadCoordinator against BackendStandIn on a simulated online arm64 device and
 * waits on its shared state flow. Each test starts an ASR or wake download, waits for a final
 * status, and checks what landed on disk and in preferences. The cases are a complete install, a
 * cancelled download resumed with a byte range, downloads whose manifest gives no sizes, and
 * corrupt files that fail verification without installing anything. The coordinator is one shared
 * object, so setUp cancels any earlier run and download waits for the job to end before the next
 * start.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixvelia.remotecontrol.ai.voice.VoiceModelDownloadCoordinator.Status
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelManager
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.remotecontrol.ai.voice.asr.SherpaRuntimeManager
import com.ixvelia.remotecontrol.ai.voice.asr.WakeWordModelManager
import com.ixvelia.stubs.backend.BackendStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** Makes the test device an arm64 phone with 1 GiB free and an internet connection. */
internal fun onlineArm64PhoneWithSpace(context: Context) {
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    // 262,144 free blocks of Robolectric's 4,096-byte StatFs block make up the 1 GiB.
    ShadowStatFs.registerStats(context.filesDir, 262_144, 262_144, 262_144)
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Gives the active network the internet capability, so the device counts as online.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

@RunWith(RobolectricTestRunner::class)
class VoiceModelDownloadCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val coordinator = VoiceModelDownloadCoordinator
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        onlineArm64PhoneWithSpace(context)
        backend = BackendStandIn.start()
        // The coordinator is a singleton: no download of an earlier test may still run.
        coordinator.cancelDownload()
        // A null state counts as idle, since its status matches neither busy status.
        await { coordinator.state.value?.status.let { it != Status.DOWNLOADING && it != Status.INSTALLING } }
    }

    @After
    fun tearDown() = backend.close()

    private fun await(condition: () -> Boolean) {
        // Polls every 20 ms and fails after 60 s, with the last state in the message.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out at ${coordinator.state.value}" }
            Thread.sleep(20)
        }
    }

    /** Starts a download and waits until it fails, is cancelled, or is READY once [done]; prints the states seen. */
    private fun download(start: () -> Boolean, done: () -> Boolean = { false }): VoiceModelDownloadCoordinator.Snapshot {
        // Compared by identity, so any newly emitted snapshot counts as a change even if its
        // fields match.
        val before = coordinator.state.value
        // UNDISPATCHED subscribes the printer before start() runs, so the job's first states are
        // printed too.
        val watcher = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            coordinator.state.collect {
                if (it != null && it !== before) println("${it.kind} ${it.status} ${it.downloadedBytes}/${it.totalBytes} ${it.message}")
            }
        }
        assertTrue(start())
        await {
            // done() runs on every poll, which the cancel tests use to cancel part way through a
            // download.
            val finished = done()
            val state = coordinator.state.value
            // FAILED or CANCELLED ends the wait at once, but READY only ends it together with
            // done(), so the side effects the assertions read are already in place.
            state !== before && (state?.status == Status.FAILED || state?.status == Status.CANCELLED || (finished && state?.status == Status.READY))
        }
        watcher.cancel()
        // The job's last snapshot may come just before it ends; a start before that is refused as busy.
        val job = VoiceModelDownloadCoordinator::class.java.getDeclaredField("downloadJob").apply { isAccessible = true }
        // Reads the job field reflectively and waits until it is null or no longer active.
        await { (job.get(coordinator) as Job?)?.isActive != true }
        return coordinator.state.value!!
    }

    private fun runtimeReady() = SherpaRuntimeManager.isRuntimeReady(context, "arm64-v8a")

    @Test
    fun startAsrInstallsRuntimeAndModelAndSavesTheSelection() {
        val spec = AsrModelCatalog.largeModel
        val state = download({ coordinator.startAsr(context, spec) }) {
            AsrPreferences.getSelectedModelId(context) == spec.modelId
        }
        assertEquals(Status.READY, state.status)
        assertTrue(runtimeReady())
        assertTrue(AsrModelManager.isVersionInstalled(context, spec))
        assertEquals(spec, AsrModelManager.findInstalledSpec(context))
        // The downloaded archive is deleted once the model is installed.
        assertFalse(File(context.filesDir, "asr-models/${spec.modelId}.tar.bz2").exists())
    }

    @Test
    fun startWakeInstallsTheWakePackageAndItsKeywords() {
        val state = download({ coordinator.startWake(context) }) { WakeWordModelManager.isInstalled(context, 20240101) }
        assertEquals(Status.READY, state.status)
        assertTrue(runtimeReady())
        val dir = WakeWordModelManager.modelDirectory(context)
        // Both keyword files must be present and the wake archive removed.
        assertTrue(File(dir, "keywords.txt").isFile && File(dir, "ixvelia_keywords.txt").isFile)
        assertFalse(File(dir.parentFile, "${dir.name}.tar.bz2").exists())
    }

    @Test
    fun cancelStopsTheDownloadAndALaterStartResumesWithARange() {
        val spec = AsrModelCatalog.liteModel
        val archive = File(context.filesDir, "asr-models/${spec.modelId}.tar.bz2")
        // Slow transfers give the test time to cancel in the middle of a file.
        backend.slowFiles = true
        val cancelled = download({ coordinator.startAsr(context, spec) }) {
            // Cancels once more than 1,000,000 bytes are on disk; returning false keeps READY from
            // ending the wait.
            if (archive.length() > 1_000_000) coordinator.cancelDownload()
            false
        }
        assertEquals(Status.CANCELLED, cancelled.status)
        val partial = archive.length()
        assertFalse(AsrModelManager.isVersionInstalled(context, spec))

        backend.slowFiles = false
        val resumed = download({ coordinator.startAsr(context, spec) }) { AsrModelManager.isVersionInstalled(context, spec) }
        assertEquals(Status.READY, resumed.status)
        // The resumed request must ask for the rest of the file; for example, a 1,200,000-byte
        // partial gives "bytes=1200000-".
        assertTrue(partial > 0 && backend.fileRequests.any { it.startsWith("/files/${spec.modelId}.tar.bz2 bytes=$partial-") })
    }

    @Test
    fun withoutSizesInTheManifestAnInterruptedDownloadStartsAgainAndInstalls() {
        // Size 0 means unknown; the lite archive's top entry is "./".
        val spec = AsrModelCatalog.liteModel
        // Marks the runtime, the wake package and the lite model as unsized in the manifest.
        backend.unsized += listOf("SHERPA_RUNTIME", "KWS", spec.modelId)
        backend.slowFiles = true
        val archive = File(context.filesDir, "asr-models/${spec.modelId}.tar.bz2")
        val wakeArchive = File(WakeWordModelManager.modelDirectory(context).path + ".tar.bz2")
        // Cancels an ASR download and then a wake download, each once past 1,000,000 bytes.
        for ((start, partial) in listOf({ coordinator.startAsr(context, spec) } to archive, { coordinator.startWake(context) } to wakeArchive)) {
            val cancelled = download(start) {
                if (partial.length() > 1_000_000) coordinator.cancelDownload()
                false
            }
            assertEquals(Status.CANCELLED, cancelled.status)
        }
        backend.slowFiles = false
        // Both must still install after the interruptions.
        assertEquals(Status.READY, download({ coordinator.startAsr(context, spec) }) { AsrModelManager.isVersionInstalled(context, spec) }.status)
        assertEquals(Status.READY, download({ coordinator.startWake(context) }) { WakeWordModelManager.isInstalled(context, 20240101) }.status)
        assertTrue(runtimeReady())
    }

    @Test
    fun aCorruptFileFailsInstallsNothingAndIsDownloadedAfreshNextTime() {
        val spec = AsrModelCatalog.largeModel
        // Each round holds the file to corrupt, the failure message expected, and the start call
        // that fetches that file.
        val failures = listOf(
            Triple(SherpaRuntimeManager.getRuntimeId(), "Sherpa 运行库校验失败") { coordinator.startAsr(context, spec) },
            Triple(spec.modelId, "模型包校验失败") { coordinator.startAsr(context, spec) },
            Triple(WakeWordModelManager.WAKE_MODEL_ID, "唤醒包校验失败") { coordinator.startWake(context) },
        )
        for ((corrupted, message, start) in failures) {
            // Cleared each round so that only one file is bad at a time.
            backend.corrupted.clear()
            backend.corrupted += corrupted
            // No done() is given, so only FAILED or CANCELLED can end this wait.
            val state = download(start)
            assertEquals(Status.FAILED, state.status)
            assertEquals(message, state.message)
        }
        // Nothing was installed for the large model, and the selection was left on lite.
        assertFalse(AsrModelManager.getModelDir(context, spec).exists())
        assertEquals(AsrModelCatalog.liteModel.modelId, AsrPreferences.getSelectedModelId(context))

        backend.corrupted.clear()
        // With the corruption gone, the same downloads now succeed.
        assertEquals(Status.READY, download({ coordinator.startAsr(context, spec) }) { AsrModelManager.isVersionInstalled(context, spec) }.status)
        assertEquals(Status.READY, download({ coordinator.startWake(context) }) { WakeWordModelManager.isInstalled(context, 20240101) }.status)
    }
}
