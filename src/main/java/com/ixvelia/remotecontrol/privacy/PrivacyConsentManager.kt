package com.ixvelia.remotecontrol.privacy

import android.content.Context

/** The user's privacy consent, as stored on the device. */
object PrivacyConsentManager {
    const val PREFS = "privacy_consent"
    const val KEY_CONSENT = "consent_granted"

    fun hasConsent(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_CONSENT, false)
}
