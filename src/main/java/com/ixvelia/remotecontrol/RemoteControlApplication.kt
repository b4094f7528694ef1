/*
 * Initialises RuntimeDiagnostics with the Application when the process starts, before any activity
 * or service is created.
 */
package com.ixvelia.remotecontrol

import android.app.Application
import com.ixvelia.remotecontrol.crash.RuntimeDiagnostics

class RemoteControlApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RuntimeDiagnostics.initialize(this)
    }
}
