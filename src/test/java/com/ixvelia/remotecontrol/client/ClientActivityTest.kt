/*
 * Checks ClientActivity's voice panel. The mode picker's entries follow VoiceModelAvailability,
 * and picking a mode stores it in VoiceInteractionPreferences. The start button then launches
 * VoiceStartActivity with that mode. The phase and last-turn views show what
 * VoiceAssistantStateStore and VoiceAssistantEventStore publish, but only until the activity is
 * destroyed. cachedSnapshot is cleared first, so the picker starts from no cached availability and
 * offers two entries.
 */
package com.ixvelia.remotecontrol.client

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantEventStore
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantStateStore
import com.ixvelia.remotecontrol.ai.voice.VoiceInteractionMode
import com.ixvelia.remotecontrol.ai.voice.VoiceInteractionPreferences
import com.ixvelia.remotecontrol.ai.voice.VoiceModelAvailability
import com.ixvelia.remotecontrol.ai.voice.VoiceStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ClientActivityTest {
    /**
     * Lists the adapter's current entries as strings, so the assertions see what the popup would
     * offer.
     */
    private fun AutoCompleteTextView.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun picksAModeStartsTheVoiceScreenAndShowsPhaseAndTurn() {
        VoiceModelAvailability.cachedSnapshot = null
        val controller = Robolectric.buildActivity(ClientActivity::class.java).setup()
        val activity = controller.get()
        val picker = activity.findViewById<AutoCompleteTextView>(R.id.actvVoiceMode)
        assertEquals(listOf("单次模式", "持续模式"), picker.items())
        // Before any choice in this test, the field shows the continuous mode.
        assertEquals("持续模式", picker.text.toString())

        // The settings sheet's callbacks refresh the picker once availability has the wake assets.
        activity.findViewById<View>(R.id.btnVoiceSettings).performClick()
        VoiceModelAvailability.cachedSnapshot = VoiceModelAvailability.Snapshot(emptySet(), true, true)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rowVoiceSystem).performClick()
        assertEquals(listOf("单次模式", "持续模式", "唤醒模式"), picker.items())

        picker.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(picker.isPopupShowing)
        // Calling the item listener with position 0 selects the first entry, the single mode. It
        // is saved to the preferences and later passed as the voice_mode extra "single".
        picker.onItemClickListener.onItemClick(null, null, 0, 0L)
        assertEquals(VoiceInteractionMode.SINGLE, VoiceInteractionPreferences.getMode(activity))
        activity.findViewById<View>(R.id.btnVoiceStart).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VoiceStartActivity::class.java.name, started.component?.className)
        assertEquals("single", started.getStringExtra("voice_mode"))

        // An ERROR phase renders as three lines: the error title, a tap-to-restart hint and the
        // published detail. The event store's turn appears as a user line followed by an assistant
        // line.
        VoiceAssistantStateStore.publish(VoiceAssistantPhase.ERROR, "需要麦克风权限")
        VoiceAssistantEventStore.publish("返回", "好的，返回上一页")
        val phase = activity.findViewById<TextView>(R.id.tvVoicePhase).text.toString()
        assertEquals("语音异常\n点击重新开启\n需要麦克风权限", phase)
        assertEquals("你：返回\n助手：好的，返回上一页", activity.findViewById<TextView>(R.id.tvVoiceLastTurn).text.toString())

        // After destruction the stores no longer reach the screen.
        controller.pause().stop().destroy()
        VoiceAssistantStateStore.publish(VoiceAssistantPhase.OFF)
        assertEquals(phase, activity.findViewById<TextView>(R.id.tvVoicePhase).text.toString())
    }
}
