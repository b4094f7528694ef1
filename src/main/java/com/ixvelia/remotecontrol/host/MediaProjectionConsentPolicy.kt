package com.ixvelia.remotecontrol.host

import android.content.Context
import android.os.Build

/**
 * Whether screen-capture consent can be reused across sessions: from Android 14 an app that
 * targets 34 or higher has to ask for it again every session.
 */
enum class MediaProjectionConsentPolicy(val wireValue: String) {
    PER_SESSION("per_session"),
    REUSABLE("reusable");

    companion object {
        fun forContext(context: Context): MediaProjectionConsentPolicy =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ) PER_SESSION else REUSABLE
    }
}
