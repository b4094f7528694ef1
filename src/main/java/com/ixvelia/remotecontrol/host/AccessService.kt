/*
 * Keeps a static reference to the connected accessibility service for other code to read; the
 * service handles no events itself.
 */
package com.ixvelia.remotecontrol.host

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** The accessibility service; [instance] is set while the system keeps it connected. */
class AccessService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Checked by identity, so a stale instance being destroyed cannot clear a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        var instance: AccessService? = null
            private set
    }
}
