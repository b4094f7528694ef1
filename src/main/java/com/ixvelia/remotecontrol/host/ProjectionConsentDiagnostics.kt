/*
 * Sends a projection_consent diagnostic event through EventTracker, but only once
 * PrivacyConsentManager reports consent. The event records the caller's source and outcome,
 * whether the accessibility service appears in the enabled-services setting, whether its instance
 * exists, and the current media projection consent policy.
 */
package com.ixvelia.remotecontrol.host

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.ixvelia.remotecontrol.backend.EventTracker
import com.ixvelia.remotecontrol.privacy.PrivacyConsentManager

/** Reports accessibility and projection consent state as a diagnostic event. */
object ProjectionConsentDiagnostics {
    @JvmStatic
    fun logConsentDiagnostic(context: Context, source: String, outcome: String) {
        try {
            if (!PrivacyConsentManager.hasConsent(context)) return
            val expectedService = ComponentName(context, AccessService::class.java)
            var listed = "unknown"
            try {
                val enabledServices = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                ).orEmpty()
                // Entries are parsed as component names rather than compared as text, so short and
                // full forms of the same service both match. An empty setting yields one empty
                // entry, which parses to null and gives false.
                listed = enabledServices.split(':').any {
                    ComponentName.unflattenFromString(it) == expectedService
                }.toString()
            } catch (_: Exception) {
                // The listing stays "unknown" when the setting cannot be read.
            }
            EventTracker.track(
                context.applicationContext,
                "projection_consent",
                mapOf(
                    "source" to source,
                    "outcome" to outcome,
                    "elapsedRealtimeMs" to SystemClock.elapsedRealtime(),
                    "accessibilityListed" to listed,
                    "accessibilityConnected" to (AccessService.instance != null),
                    "assistedBuild" to true,
                    "consentSetting" to MediaProjectionConsentPolicy.forContext(context).wireValue
                )
            )
        } catch (e: Exception) {
            // A failure anywhere, including the consent check, the policy lookup or tracking, is
            // logged by exception class name only and never reaches the caller.
            Log.w(
                "ProjectionConsent",
                "Diagnostic unavailable: ${e::class.java.simpleName}"
            )
        }
    }
}
