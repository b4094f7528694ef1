/*
 * Checks two pure helpers in the crash package. NativeCrashEvidence.find picks a libc fatal-signal
 * log line for a given pid inside a time window. ProcessExitPolicy decides which exit records are
 * collected, which stored keys are kept, and how each exit is typed and given a version.
 */
package com.ixvelia.remotecontrol.crash

import android.app.ApplicationExitInfo
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeCrashEvidenceTest {
    private val day = 24 * 60 * 60 * 1000L
    private fun at(stamp: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(stamp)!!.time
    /**
     * Builds a logcat line whose stamp carries no year, so find has to infer the year from the
     * window.
     */
    private fun fatal(stamp: String, pid: Int) =
        "$stamp  $pid  $pid F libc    : Fatal signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0 in tid $pid (main), pid $pid (remote)"

    @Test
    fun findsTheCrashOfThePreviousProcessInsideItsWindow() {
        val now = at("2025-01-02 10:00:00.000")
        val startedAt = at("2024-12-31 08:00:00.000")
        val crash = fatal("12-31 23:59:59.123", 4321)
        // Only the first of the four lines matches: one has another pid, one falls a second before
        // startedAt and one a second after now. Its 12-31 stamp must be read as 2024, the year
        // that falls inside the window, even though now is in 2025.
        val logs = listOf(crash, fatal("01-01 00:00:01.000", 999), fatal("12-31 07:59:59.000", 4321), fatal("01-02 10:00:01.000", 4321))
            .joinToString("\n")
        assertEquals(
            NativeCrashEvidence.Evidence(crash, "11", "SIGSEGV", at("2024-12-31 23:59:59.123")),
            NativeCrashEvidence.find(logs, 4321, startedAt, now)
        )
        // Widening the window to start 8 days earlier and end 7 days later makes find return null
        // for the same line. Pid 0 also gives null.
        assertNull(NativeCrashEvidence.find(crash, 4321, startedAt - 8 * day, now + 7 * day))
        assertNull(NativeCrashEvidence.find(crash, 0, startedAt, now))
    }

    @Test
    fun decidesWhichExitsToCollectAndHowToLabelThem() {
        val now = 100 * day
        // An exit is collected here only when its process name equals the app's, the last flag is
        // false, its time is not after now and it is not 8 days old.
        assertTrue(ProcessExitPolicy.shouldCollect(now - day, now, "app", "app", false))
        assertFalse(ProcessExitPolicy.shouldCollect(now - day, now, "app", "app", true))
        assertFalse(ProcessExitPolicy.shouldCollect(now - day, now, "app:remote", "app", false))
        assertFalse(ProcessExitPolicy.shouldCollect(now + 1, now, "app", "app", false))
        assertFalse(ProcessExitPolicy.shouldCollect(now - 8 * day, now, "app", "app", false))

        // Of 303 keys, retainedKeys drops the one after now, the one 8 days old and the unparsable
        // exit:x. Of the 300 valid keys it then keeps the 256 newest, now-1 down to now-256.
        val keys = (1..300).map { "exit:${now - it}" }.toSet() + setOf("exit:${now + 1}", "exit:${now - 8 * day}", "exit:x")
        assertEquals((1..256).map { "exit:${now - it}" }.toSet(), ProcessExitPolicy.retainedKeys(keys, now))

        assertEquals("ANR", ProcessExitPolicy.type(ApplicationExitInfo.REASON_ANR))
        assertEquals("NATIVE", ProcessExitPolicy.type(ApplicationExitInfo.REASON_CRASH_NATIVE))
        // Reasons other than ANR and native crash, here low memory, fall back to PROCESS_EXIT.
        assertEquals("PROCESS_EXIT", ProcessExitPolicy.type(ApplicationExitInfo.REASON_LOW_MEMORY))

        // The stored version comes back when both pids match and 2000 is later than 1000. A
        // different pid (4322) or an earlier time (999) gives unknown.
        assertEquals("3.9.21", ProcessExitPolicy.version(2000, 4321, 1000, 4321, "3.9.21"))
        assertEquals("unknown", ProcessExitPolicy.version(2000, 4322, 1000, 4321, "3.9.21"))
        assertEquals("unknown", ProcessExitPolicy.version(999, 4321, 1000, 4321, "3.9.21"))
    }
}
