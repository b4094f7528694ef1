/*
 * Seeds the preferences and the events.log journal that RuntimeDiagnostics keeps under a key taken
 * from the process name's hash, as an earlier process would have left them. It then checks that
 * initialize reports that earlier run and starts journaling this one.
 */
package com.ixvelia.remotecontrol.crash

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain Application and a sandbox of its own (instrumentedPackages), so that RuntimeDiagnostics
// starts here as in a new process, with the earlier process's records already on disk.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.ixvelia.remotecontrol.crash"])
class RuntimeDiagnosticsTest {
    @Test
    fun readsThePreviousRunThenJournalsThisOne() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val key = Application.getProcessName().hashCode()
        val prefs = context.getSharedPreferences("runtime_diagnostics_$key", 0)
        // commit writes synchronously, so the seeded record is complete before initialize runs.
        prefs.edit().putInt("pid", 4321).putLong("started_at", 2000L).putString("app_version", "3.9.21").commit()
        val journal = File(context.filesDir, "runtime_diagnostics/$key/events.log")
        journal.parentFile!!.mkdirs()
        // The expected PreviousRun carries the third line. The first line is older than started_at
        // 2000, and the second line's pid 43210 only begins with 4321.
        journal.writeText(
            "1000 elapsed=1 pid=4321 main an older run\n" +
                "3000 elapsed=9 pid=43210 main another pid\n" +
                "3000 elapsed=9 pid=4321 main Fatal in the previous run\n"
        )

        RuntimeDiagnostics.initialize(context)
        val previous = RuntimeDiagnostics.previousRun()
        assertEquals(
            RuntimeDiagnostics.PreviousRun(Application.getProcessName(), 4321, 2000L, "3.9.21", "3000 elapsed=9 pid=4321 main Fatal in the previous run"),
            previous
        )
        // After reading the old record, initialize stores the running app's version, 3.9.22, in
        // its place.
        assertEquals("3.9.22", prefs.getString("app_version", null))

        // A newline inside a recorded event becomes a space, which keeps one event per journal
        // line. recentEvents reflects the event at once, but the file is written later, hence the
        // polling below.
        RuntimeDiagnostics.record("screen\nshared")
        assertTrue(RuntimeDiagnostics.recentEvents().contains("Process.start version=3.9.22"))
        assertTrue(RuntimeDiagnostics.recentEvents().endsWith("screen shared"))
        val deadline = System.currentTimeMillis() + 5000
        while (!journal.readText().contains("screen shared") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(journal.readText().contains("Process.start version=3.9.22"))
        assertTrue(journal.readText().endsWith("screen shared\n"))
    }
}
