/*
 * Checks that an availability refresh follows the backend manifest and repairs saved choices that
 * no longer fit it.
 */
package com.ixvelia.remotecontrol.ai.voice

import com.ixvelia.remotecontrol.ai.voice.asr.AsrModelCatalog
import com.ixvelia.remotecontrol.ai.voice.asr.AsrPreferences
import com.ixvelia.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class VoiceModelAvailabilityTest {
    @Test
    fun refreshFollowsTheManifestAndFixesTheSavedModelAndMode() = BackendStandIn.start().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        val large = AsrModelCatalog.largeModel.modelId
        // Sets up an arm64 device with the large model and WAKE mode saved, so the second refresh
        // has both choices to undo.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        AsrPreferences.setSelectedModelId(context, large)
        VoiceInteractionPreferences.setMode(context, VoiceInteractionMode.WAKE)
        val modes = VoiceInteractionMode.entries.toTypedArray()

        // With nothing withheld, wake is ready and both saved choices stay; the !! asserts a
        // non-null result.
        val full = runBlocking { VoiceModelAvailability.instance.refresh(context, true) }!!
        assertTrue(full.isWakeReady)
        assertEquals(large, AsrPreferences.getSelectedModelId(context))
        assertEquals(VoiceInteractionMode.WAKE, VoiceInteractionPreferences.getMode(context))
        assertTrue(VoiceInteractionMode.WAKE in VoiceModelAvailability.filterAvailable(modes))

        // Withholding the large model and KWS leaves only the lite model. The saved model then
        // falls back to lite, the saved mode falls back to CONTINUOUS, and WAKE drops out of the
        // filtered list.
        backend.withheld += listOf(large, "KWS")
        val partial = runBlocking { VoiceModelAvailability.instance.refresh(context, true) }!!
        assertEquals(setOf(AsrModelCatalog.liteModel.modelId), partial.asrModelIds)
        assertFalse(partial.isWakeReady)
        assertEquals(AsrModelCatalog.liteModel.modelId, AsrPreferences.getSelectedModelId(context))
        assertEquals(VoiceInteractionMode.CONTINUOUS, VoiceInteractionPreferences.getMode(context))
        assertEquals(listOf(VoiceInteractionMode.SINGLE, VoiceInteractionMode.CONTINUOUS), VoiceModelAvailability.filterAvailable(modes).toList())
    }
}
