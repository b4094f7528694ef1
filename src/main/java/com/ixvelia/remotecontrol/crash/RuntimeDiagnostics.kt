/*
 * Keeps a per-process log of runtime events and reports what the previous run of the same process
 * logged. initialize starts one IO coroutine that resolves the process name, reads the prior run's
 * pid, start time and version from preferences, and filters the journal down to that run's lines.
 * It then stores this run's values in their place. record formats each event into the in-memory
 * buffer and signals a conflated channel, which the same coroutine drains into the journal file in
 * batches. previousRun suspends until setup has finished or failed.
 */
package com.ixvelia.remotecontrol.crash

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Records runtime events per process and persists them to a local journal, so the events of the
 * previous run of the same process can be read back after a restart.
 */
object RuntimeDiagnostics {
    data class PreviousRun(
        val processName: String,
        val pid: Int = 0,
        val startedAt: Long = 0L,
        val appVersion: String = "unknown",
        val events: String = ""
    )

    private val initialized = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so any number of signals sent while a batch is pending collapse into one wake-up,
     * and trySend never fails for lack of space.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)
    private val events = BoundedEventBuffer()
    private val previous = CompletableDeferred<PreviousRun>()

    fun initialize(context: Context) {
        /**
         * Only the first call starts the coroutine; later calls return at once, whatever context
         * they pass.
         */
        if (!initialized.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        val currentStartedAt = System.currentTimeMillis()
        scope.launch {
            var processName = appContext.packageName
            var journal: BoundedEventJournal? = null
            var previousRun = PreviousRun(processName)
            try {
                processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Application.getProcessName()
                } else {
                    val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    @Suppress("DEPRECATION")
                    activityManager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
                        ?: appContext.packageName
                }
                // Reset as soon as the name is known so a later failure still reports the resolved
                // name rather than the package name.
                previousRun = PreviousRun(processName)
                val preferences = appContext.getSharedPreferences(
                    "runtime_diagnostics_${processName.hashCode()}",
                    Context.MODE_PRIVATE
                )
                journal = BoundedEventJournal(
                    File(
                        appContext.filesDir,
                        "runtime_diagnostics/${processName.hashCode()}"
                    )
                )
                val previousPid = preferences.getInt("pid", 0)
                val previousStartedAt = preferences.getLong("started_at", 0L)
                previousRun = PreviousRun(
                    processName = processName,
                    pid = previousPid,
                    startedAt = previousStartedAt,
                    appVersion = preferences.getString("app_version", "unknown") ?: "unknown",
                    // Keep only lines logged by the previous process since it started.
                    events = journal.snapshot()
                        .lineSequence()
                        .filter {
                            // The trailing space keeps pid=421 from matching pid=42. For example,
                            // with previousPid 42 and previousStartedAt 1000, a line "1500
                            // elapsed=9 pid=42 main ..." is kept and one starting "900" is
                            // dropped. A line without a numeric first token counts as 0.
                            it.contains("pid=$previousPid ") &&
                                (it.substringBefore(' ').toLongOrNull() ?: 0L) >= previousStartedAt
                        }
                        .joinToString("\n")
                )
                val appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                    .versionName ?: "unknown"
                // check throws when commit returns false; the catch below then logs it, and the
                // start event is not recorded.
                check(
                    preferences.edit()
                        .putInt("pid", Process.myPid())
                        .putLong("started_at", currentStartedAt)
                        .putString("app_version", appVersion)
                        .commit()
                )
                record("Process.start version=$appVersion sdk=${Build.VERSION.SDK_INT}")
            } catch (e: Exception) {
                Log.w("RuntimeDiagnostics", "Cannot prepare local diagnostics", e)
            } finally {
                // Runs even after a failure, so callers of previousRun never wait forever; they
                // get whatever PreviousRun was built last.
                previous.complete(previousRun)
            }

            for (ignored in signal) {
                // Short pause so bursts of events are written as one batch.
                delay(250)
                val batch = events.drain()
                try {
                    // When setup failed the journal is null, so the batch is taken from the buffer
                    // but not written.
                    journal?.append(batch)
                } catch (e: Exception) {
                    Log.w("RuntimeDiagnostics", "Cannot persist diagnostics; session continues", e)
                }
            }
        }
    }

    suspend fun previousRun(): PreviousRun = previous.await()

    /** The events of this process still held in memory. */
    fun recentEvents(): String = events.snapshot()

    /**
     * Works before initialize too: lines go into the buffer and the signal stays pending until the
     * coroutine starts reading.
     */
    fun record(event: String) {
        // The timestamp must stay the first space-separated token and the pid must be followed by
        // a space, since the previous-run filter depends on both.
        val line = "${System.currentTimeMillis()} elapsed=${SystemClock.elapsedRealtime()} " +
            "pid=${Process.myPid()} ${Thread.currentThread().name.take(32)} " +
            event.replace('\n', ' ').replace('\r', ' ').take(240)
        events.append(line)
        signal.trySend(Unit)
    }
}
