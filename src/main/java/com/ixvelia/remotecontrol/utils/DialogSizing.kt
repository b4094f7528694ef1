/*
 * Sizes a dialog's window to a fraction of the screen width, capped at a fixed dp width, with
 * height wrapping its content. The phone variant uses a smaller fraction and cap than the tablet
 * variant.
 */
package com.ixvelia.remotecontrol.utils

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import kotlin.math.roundToInt

object DialogSizing {
    fun applyPhoneDialogWidth(dialog: Dialog, context: Context) {
        val metrics = context.resources.displayMetrics
        val preferredWidth = (metrics.density * 520).roundToInt()
        // For example, at density 3 and 1080 px wide, the cap is 1560 px and 86 percent is 929 px,
        // so the width is 929.
        val width = minOf((metrics.widthPixels * 0.86f).roundToInt(), preferredWidth)
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun applyTabletDialogWidth(dialog: Dialog, context: Context) {
        val metrics = context.resources.displayMetrics
        val preferredWidth = (metrics.density * 640).roundToInt()
        val width = minOf((metrics.widthPixels * 0.98f).roundToInt(), preferredWidth)
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
