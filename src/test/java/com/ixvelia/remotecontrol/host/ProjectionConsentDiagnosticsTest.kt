/*
 * Checks that logConsentDiagnostic sends a projection_consent event to the backend only once
 * privacy consent is stored. The first call, made before consent, must send nothing, so exactly
 * one event arrives. Its props carry the source and the outcome, whether AccessService appears in
 * the enabled accessibility services setting, and further flags.
 */
package com.ixvelia.remotecontrol.host

import android.content.ComponentName
import android.provider.Settings
import com.ixvelia.stubs.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectionConsentDiagnosticsTest {
    @Test
    fun reportsTheConsentStateOnlyWithPrivacyConsent() = BackendStandIn.start().use { backend ->
        val app = RuntimeEnvironment.getApplication()
        ProjectionConsentDiagnostics.logConsentDiagnostic(app, "no-consent", "denied")
        app.getSharedPreferences("privacy_consent", 0).edit().putBoolean("consent_granted", true).commit()
        // AccessService is listed after another entry in the colon-separated setting. It counts as
        // listed even though it is reported as not connected.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/.Service:" + ComponentName(app, AccessService::class.java).flattenToString())
        ProjectionConsentDiagnostics.logConsentDiagnostic(app, "host_start", "granted")

        val deadline = System.currentTimeMillis() + 10_000
        while (backend.events.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // The extra 300 ms gives a late second event time to arrive before single() checks that
        // there is only one.
        Thread.sleep(300)
        val event = backend.events.single()
        assertEquals("projection_consent", event.getString("event"))
        val props = event.getJSONObject("props")
        assertEquals(
            listOf("host_start", "granted", "true", false, true, "per_session"),
            listOf("source", "outcome", "accessibilityListed", "accessibilityConnected", "assistedBuild", "consentSetting").map(props::get)
        )
        assertEquals(true, props.getLong("elapsedRealtimeMs") >= 0)
    }
}
