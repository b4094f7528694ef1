package com.ixvelia.remotecontrol.ai.voice

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.client.ClientActivity
import com.ixvelia.stubs.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class VoiceSettingsDialogTest {

    @Test
    fun showsTheLocalRowsOnlyWhenTheSnapshotHasTheRuntimeAndModels() {
        val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        val lite = AsrModelCatalog.liteModel.modelId
        val rows = listOf(R.id.rowVoiceSystem, R.id.rowVoiceAuto, R.id.rowVoiceLocal, R.id.rowLiteModel, R.id.rowLargeModel, R.id.rowWakeModel)
        mapOf(
            null to "100000",
            VoiceModelAvailability.Snapshot(setOf(lite), true, false) to "100000",
            VoiceModelAvailability.Snapshot(setOf(lite), false, true) to "111100",
            VoiceModelAvailability.Snapshot(setOf(lite, AsrModelCatalog.largeModel.modelId), true, true) to "111111",
        ).forEach { (snapshot, shown) ->
            VoiceModelAvailability.cachedSnapshot = snapshot
            // The first pass reads the cached snapshot; the backend refresh comes later.
            val dialog = VoiceSettingsDialog.show(activity, {}, {})
            assertEquals(shown, rows.joinToString("") { if (dialog.findViewById<View>(it).visibility == View.VISIBLE) "1" else "0" })
            assertEquals("系统语音", dialog.findViewById<TextView>(R.id.tvVoiceCurrentEngine).text.toString())
        }
    }

    @Test
    fun wakeButtonStartsTheDownloadAndClosesTheSheetThenCancelsIt() {
        val backend = BackendStandIn.start().apply { slowFiles = true }
        try {
            VoiceModelAvailability.cachedSnapshot = VoiceModelAvailability.Snapshot(emptySet(), true, true)
            val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
            // An arm64 phone with room to spare and an internet connection.
            ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
            ShadowStatFs.registerStats(activity.filesDir, 262_144, 262_144, 262_144)
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            var changes = 0
            val sheet = VoiceSettingsDialog.show(activity, {}, { changes++ })
            sheet.findViewById<Button>(R.id.btnDownloadWakeModel).performClick()
            assertFalse(sheet.isShowing)
            assertEquals(1, changes)
            awaitState { it.kind == VoiceModelDownloadCoordinator.Kind.WAKE && it.status == VoiceModelDownloadCoordinator.Status.DOWNLOADING }

            val again = VoiceSettingsDialog.show(activity, {}, { changes++ })
            val button = again.findViewById<Button>(R.id.btnDownloadWakeModel)
            assertEquals("取消", button.text.toString())
            button.performClick()
            awaitState { it.status == VoiceModelDownloadCoordinator.Status.CANCELLED }
            assertTrue(again.isShowing)
            assertEquals(1, changes)
        } finally {
            backend.close()
            System.clearProperty("remotecontrol.api.hosts")
        }
    }

    private fun awaitState(done: (VoiceModelDownloadCoordinator.Snapshot) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000L
        while (VoiceModelDownloadCoordinator.state.value?.let(done) != true) {
            check(System.currentTimeMillis() < deadline && VoiceModelDownloadCoordinator.state.value?.status != VoiceModelDownloadCoordinator.Status.FAILED) { "state stayed ${VoiceModelDownloadCoordinator.state.value}" }
            Thread.sleep(20L)
        }
    }
}
