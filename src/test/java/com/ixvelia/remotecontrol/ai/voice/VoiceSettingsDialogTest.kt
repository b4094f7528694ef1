/*
 * Opens VoiceSettingsDialog over a ClientActivity against BackendStandIn. It checks which rows the
 * manifest lets the sheet show, and how the wake download button starts and cancels a download.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.view.View
import android.widget.Button
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.client.ClientActivity
import com.ixvelia.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceSettingsDialogTest {
    private lateinit var backend: BackendStandIn
    private lateinit var activity: ClientActivity

    @Before
    fun setUp() {
        backend = BackendStandIn.start()
        activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        onlineArm64PhoneWithSpace(activity)
    }

    @After
    fun tearDown() {
        backend.close()
        // Clears the hosts property that RuntimeConfigEndpoints reads, so no later test reaches
        // this backend.
        System.clearProperty("remotecontrol.api.hosts")
    }

    @Test
    fun showsTheLocalRowsOnlyWhenTheManifestHasTheRuntimeAndModels() {
        val rows = listOf(R.id.rowVoiceSystem, R.id.rowVoiceAuto, R.id.rowVoiceLocal, R.id.rowLiteModel, R.id.rowLargeModel, R.id.rowWakeModel)
        // Maps each withheld manifest entry to the expected visibility of the six rows, one digit
        // per row. Withholding the runtime leaves only the system row, KWS hides only the wake
        // row, and withholding nothing shows all six.
        mapOf("SHERPA_RUNTIME" to "100000", "ASR" to "100001", "KWS" to "111110", "" to "111111").forEach { (withheld, shown) ->
            backend.withheld.clear()
            backend.withheld += withheld
            // Refreshed before each show, so the sheet is built from this round's manifest.
            runBlocking { VoiceModelAvailability.instance.refresh(activity, true) }
            val dialog = VoiceSettingsDialog.show(activity, {}, {})
            assertEquals(withheld, shown, rows.joinToString("") { if (dialog.findViewById<View>(it).visibility == View.VISIBLE) "1" else "0" })
        }
    }

    @Test
    fun wakeButtonStartsTheDownloadAndClosesTheSheetThenCancelsIt() {
        // Slow transfers keep the download in DOWNLOADING while the sheet is reopened.
        backend.slowFiles = true
        runBlocking { VoiceModelAvailability.instance.refresh(activity, true) }
        var changes = 0
        val sheet = VoiceSettingsDialog.show(activity, {}, { changes++ })
        sheet.findViewById<Button>(R.id.btnDownloadWakeModel).performClick()
        // Starting the download closes the sheet and fires the last callback once.
        assertFalse(sheet.isShowing)
        assertEquals(1, changes)
        awaitState { it.kind == VoiceModelDownloadCoordinator.Kind.WAKE && it.status == VoiceModelDownloadCoordinator.Status.DOWNLOADING }

        val again = VoiceSettingsDialog.show(activity, {}, { changes++ })
        val button = again.findViewById<Button>(R.id.btnDownloadWakeModel)
        // While the download runs, the same button reads as a cancel button.
        assertEquals("取消", button.text.toString())
        button.performClick()
        awaitState { it.status == VoiceModelDownloadCoordinator.Status.CANCELLED }
        // Cancelling keeps the sheet open and fires no further callback.
        assertTrue(again.isShowing)
        assertEquals(1, changes)
    }

    private fun awaitState(done: (VoiceModelDownloadCoordinator.Snapshot) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000L
        while (VoiceModelDownloadCoordinator.state.value?.let(done) != true) {
            val state = VoiceModelDownloadCoordinator.state.value
            // Fails early on FAILED, as well as after 30 s.
            check(System.currentTimeMillis() < deadline && state?.status != VoiceModelDownloadCoordinator.Status.FAILED) { "state stayed $state" }
            Thread.sleep(20L)
        }
    }
}
