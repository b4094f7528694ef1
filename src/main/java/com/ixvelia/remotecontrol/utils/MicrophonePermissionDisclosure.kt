/*
 * Skips the dialog and calls onGranted immediately if RECORD_AUDIO is already held. Otherwise it
 * shows the disclosure, and Continue calls onGranted without the permission being granted. Cancel,
 * back press or an outside touch calls onDenied.
 */
package com.ixvelia.remotecontrol.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ixvelia.remote.official.R

/**
 * Shows a disclosure dialog before the microphone permission is requested. Remote mic uses its
 * own message.
 */
object MicrophonePermissionDisclosure {
    fun requestMicrophonePermission(
        activity: Activity,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
        remoteMic: Boolean = false
    ) {
        // Returns without calling either callback.
        if (activity.isFinishing || activity.isDestroyed) return
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            onGranted()
            return
        }

        // Ensures onDenied runs at most once, whether triggered by the Cancel button or the cancel
        // listener.
        var cancelled = false
        val dialog = MaterialAlertDialogBuilder(
            ContextThemeWrapper(activity, R.style.Theme_RemoteControl)
        )
            .setTitle(R.string.mic_permission_disclosure_title)
            .setMessage(
                if (remoteMic) R.string.remote_mic_permission_disclosure_message
                else R.string.mic_permission_disclosure_message
            )
            .setNegativeButton(
                R.string.mic_permission_disclosure_cancel
            ) { dialog, _ ->
                cancelled = true
                dialog.dismiss()
                onDenied()
            }
            .setPositiveButton(
                R.string.mic_permission_disclosure_continue
            ) { dialog, _ ->
                dialog.dismiss()
                // Checks again because the activity may finish while the dialog is open.
                if (!activity.isFinishing && !activity.isDestroyed) onGranted()
            }
            .create()
        // The width is set from the show listener so it applies to the window once it is
        // displayed.
        dialog.setOnShowListener { DialogSizing.applyPhoneDialogWidth(dialog, activity) }
        dialog.setOnCancelListener {
            if (!cancelled) {
                cancelled = true
                onDenied()
            }
        }
        dialog.show()
    }
}
