package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object SettingsRouter {
    /** The system's details screen for this app, where its permissions can be switched on. */
    fun buildAppDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
