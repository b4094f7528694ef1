/*
 * Runs ClientActivity against a BackendStandIn backend and prints what the user would see rather
 * than asserting it. It covers the main screen, the voice settings sheet, the mode picker's
 * entries before and after the automatic engine is chosen, and the activity the voice button
 * starts. The hosts system property is printed first to show which backend the app is pointed at.
 */
package com.ixvelia.remotecontrol.client

import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.VoiceModelAvailability
import com.ixvelia.stubs.backend.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test: starts the app on Robolectric against the backend stand-in and prints what the voice
 * panel and its settings sheet show (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class ClientScreenRun {
    /**
     * Walks the view tree depth-first and skips any view that is not VISIBLE, together with its
     * whole subtree. Each TextView with non-blank text is printed with its class name, and
     * newlines become " | " so that each view stays on one line.
     */
    private fun dump(title: String, view: View) {
        println("== $title")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println("  [${v.javaClass.simpleName}] ${v.text.toString().replace("\n", " | ")}")
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(view)
    }

    @Test
    fun run() {
        val backend = BackendStandIn.start()
        println("backend stand-in: ${System.getProperty("remotecontrol.api.hosts")}")
        // The ABI list is set before the activity is built, so anything read during setup already
        // sees arm64-v8a only.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        println("application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val picker = activity.findViewById<AutoCompleteTextView>(R.id.actvVoiceMode)
        fun modes() = (0 until picker.adapter.count).joinToString(" / ") { picker.adapter.getItem(it).toString() }
        dump("ClientActivity", activity.window.decorView)
        println("  mode picker lists: ${modes()}")

        activity.findViewById<View>(R.id.btnVoiceSettings).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet refreshes the voice-model availability from the backend.
        val deadline = System.currentTimeMillis() + 30_000L
        while (VoiceModelAvailability.cachedSnapshot == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L)
            ShadowLooper.idleMainLooper()
        }
        println("availability: ${VoiceModelAvailability.cachedSnapshot}")
        dump("voice settings sheet", sheet.window!!.decorView)

        // Choosing the automatic row updates the sheet's engine label and can change the picker
        // list, so both are printed again.
        sheet.findViewById<View>(R.id.rowVoiceAuto).performClick()
        println("== after choosing 自动（本地优先）")
        println("  engine: ${sheet.findViewById<TextView>(R.id.tvVoiceCurrentEngine).text}")
        println("  mode picker lists: ${modes()}")

        activity.findViewById<View>(R.id.btnVoiceStart).performClick()
        val started = shadowOf(activity).nextStartedActivity
        println("== voice button starts ${started.component?.className} voice_mode=${started.getStringExtra("voice_mode")}")
        backend.close()
    }
}
