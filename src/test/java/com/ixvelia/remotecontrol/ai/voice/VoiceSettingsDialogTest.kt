package com.ixvelia.remotecontrol.ai.voice

import android.view.View
import android.widget.TextView
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.client.ClientActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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
}
