/*
 * Shows one guide card at a time as a system overlay window anchored to the bottom of the screen.
 * show first checks the overlay permission, removes any earlier card, then adds the new card and
 * remembers it. dismiss removes the card and is also wired to the card's close button.
 */
package com.ixvelia.remotecontrol.host

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.ixvelia.remote.official.R

/** A floating card over the system settings screen that tells the user what to switch on there. */
object PermissionGuideOverlay {
    data class Guide(val title: String, val message: String)

    /**
     * Holds the window manager and view of the card on screen, or null; at most one card is kept.
     */
    private var shown: Pair<WindowManager, View>? = null

    /** False when the app may not draw overlays or the window cannot be added. */
    fun show(context: Context, guide: Guide): Boolean {
        val appContext = context.applicationContext
        if (!Settings.canDrawOverlays(appContext)) return false
        dismiss()
        return try {
            val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val view = LayoutInflater.from(appContext).inflate(R.layout.overlay_permission_guide, null)
            view.findViewById<TextView>(R.id.tvGuideTitle).text = guide.title
            view.findViewById<TextView>(R.id.tvGuideMessage).text = guide.message
            view.findViewById<Button>(R.id.btnGuideClose).setOnClickListener { dismiss() }
            // Full width and content height. The window is not focusable, so key input stays with
            // the settings screen underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.BOTTOM }
            windowManager.addView(view, params)
            // Set only after addView succeeds, so a failed add leaves nothing to remove.
            shown = windowManager to view
            true
        } catch (e: Exception) {
            Log.w("PermissionGuideOverlay", "无法显示引导浮窗: ${e.message}")
            false
        }
    }

    fun dismiss() {
        val (windowManager, view) = shown ?: return
        // Cleared first; runCatching ignores a failure if the view is already gone.
        shown = null
        runCatching { windowManager.removeView(view) }
    }
}
