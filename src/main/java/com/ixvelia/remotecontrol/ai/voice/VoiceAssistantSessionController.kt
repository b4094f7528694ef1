/*
 * Declares foreground and background callbacks and holds the current host through a volatile weak
 * reference.
 */
package com.ixvelia.remotecontrol.ai.voice

import java.lang.ref.WeakReference

object VoiceAssistantSessionController {
    interface ForegroundHost {
        fun onForeground()
        fun onBackground()
    }

    @Volatile
    private var host: WeakReference<ForegroundHost>? = null
}
