package com.ixvelia.remotecontrol.ai.voice

import android.view.View
import android.widget.TextView
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.client.ClientActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VoiceSettingsDialogTest {
    @Test
    fun showsOnlyTheSystemEngineWithoutAnAvailabilitySnapshot() {
        VoiceModelAvailability.cachedSnapshot = null
        val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        val dialog = VoiceSettingsDialog.show(activity, {}, {})
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.isShowing)
        assertEquals("系统语音", dialog.findViewById<TextView>(R.id.tvVoiceCurrentEngine).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.rowVoiceSystem).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.rowVoiceAuto).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.rowLiteModel).visibility)
    }
}
