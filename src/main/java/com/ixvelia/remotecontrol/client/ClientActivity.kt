/*
 * Runs the voice panel. It fills a mode dropdown with the modes that can run now, saves the mode
 * the user picks, and starts VoiceStartActivity with that mode's key. It subscribes to the voice
 * state and event stores in onCreate, updates two text views on the UI thread, and unsubscribes in
 * onDestroy. The settings sheet opens from its button, from a launch intent that carries the
 * settings extra, or from a later intent delivered to the running activity. Every change the sheet
 * reports rebuilds the dropdown.
 */
package com.ixvelia.remotecontrol.client

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantEventStore
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantStateStore
import com.ixvelia.remotecontrol.ai.voice.VoiceInteractionMode
import com.ixvelia.remotecontrol.ai.voice.VoiceInteractionPreferences
import com.ixvelia.remotecontrol.ai.voice.VoiceModelAvailability
import com.ixvelia.remotecontrol.ai.voice.SettingsRouter
import com.ixvelia.remotecontrol.ai.voice.VoiceSettingsDialog
import com.ixvelia.remotecontrol.ai.voice.VoiceStartActivity
import com.ixvelia.remotecontrol.ai.voice.asr.AsrWarmupManager
import com.ixvelia.remotecontrol.utils.SafeDropdown

/** 语音面板：模式选择、开启语音、语音设置，以及当前状态和最近一轮对话。 */
class ClientActivity : AppCompatActivity() {

    private lateinit var modePicker: AutoCompleteTextView
    /**
     * Holds the modes in the same order as the adapter's rows, so a clicked position indexes
     * straight into this array; refreshModePicker always replaces both together.
     */
    private var modes = emptyArray<VoiceInteractionMode>()
    private var selectedMode = VoiceInteractionMode.CONTINUOUS
    private var removeStateListener: (() -> Unit)? = null
    private var removeEventListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client)
        modePicker = findViewById(R.id.actvVoiceMode)
        val phaseText = findViewById<TextView>(R.id.tvVoicePhase)
        val lastTurnText = findViewById<TextView>(R.id.tvVoiceLastTurn)

        // Needs modePicker, so it must run after the findViewById above.
        refreshModePicker()
        modePicker.setOnClickListener { SafeDropdown.showDropdownSafely(this, modePicker) }
        modePicker.setOnItemClickListener { _, _, position, _ ->
            selectedMode = modes[position]
            VoiceInteractionPreferences.setMode(this, selectedMode)
        }
        findViewById<Button>(R.id.btnVoiceStart).setOnClickListener {
            startActivity(
                Intent(this, VoiceStartActivity::class.java).putExtra("voice_mode", selectedMode.key)
            )
        }
        findViewById<Button>(R.id.btnVoiceSettings).setOnClickListener { showVoiceSettings() }

        // The stores call back on the publishing thread, which may be the service's.
        removeStateListener = VoiceAssistantStateStore.addListener { snapshot ->
            runOnUiThread {
                // Null parts are dropped, so a label "A" with no hint and a detail "B" shows as
                // "A\nB".
                phaseText.text = listOfNotNull(snapshot.phase.label, snapshot.phase.hint, snapshot.detail)
                    .joinToString("\n")
            }
        }
        removeEventListener = VoiceAssistantEventStore.addListener { event ->
            runOnUiThread { lastTurnText.text = "你：${event.userText}\n助手：${event.assistantText}" }
        }
        AsrWarmupManager.warmUp(this)
        // Runs only on the first creation, because after a recreation the same intent would
        // otherwise open the sheet again.
        if (savedInstanceState == null) openVoiceSettingsIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openVoiceSettingsIfAsked(intent)
    }

    override fun onDestroy() {
        // Without these calls the stores keep calling into this destroyed activity's views.
        removeStateListener?.invoke()
        removeEventListener?.invoke()
        super.onDestroy()
    }

    /** VoiceStartActivity's "打开语音设置" arrives here with the extra set. */
    private fun openVoiceSettingsIfAsked(intent: Intent?) {
        // Comparing with true makes a null intent and a missing extra both count as false.
        if (intent?.getBooleanExtra(SettingsRouter.EXTRA_OPEN_VOICE_SETTINGS, false) == true) showVoiceSettings()
    }

    private fun showVoiceSettings() {
        VoiceSettingsDialog.show(this, { refreshModePicker() }, { refreshModePicker() })
    }

    /** Lists the modes that can run now; a saved mode that cannot falls back to CONTINUOUS. */
    private fun refreshModePicker() {
        modes = VoiceModelAvailability.filterAvailable(VoiceInteractionMode.entries.toTypedArray())
        val saved = VoiceInteractionPreferences.getMode(this)
        // For example, a saved WAKE that was filtered out stays stored in the preferences, but
        // CONTINUOUS is selected.
        selectedMode = if (saved in modes) saved else VoiceInteractionMode.CONTINUOUS
        modePicker.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, modes.map { it.label })
        )
        // Passing false stops the view from filtering its list down to the one matching label.
        modePicker.setText(selectedMode.label, false)
    }
}
