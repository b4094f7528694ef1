/*
 * Scans logcat text for the last Fatal signal line that names the previous process's pid. Its
 * timestamp must fall between that process's start and now, within the retention window. Logcat
 * stamps lack a year, so each one is tried with the current year and then with the year before.
 */
package com.ixvelia.remotecontrol.crash

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal object NativeCrashEvidence {
    data class Evidence(
        val line: String,
        val signal: String,
        val name: String,
        val occurredAt: Long,
    )

    fun find(
        logs: String,
        previousPid: Int,
        startedAt: Long,
        now: Long,
    ): Evidence? {
        /**
         * A non-positive pid or start time means there is no earlier process to match.
         */
        if (previousPid <= 0 || startedAt <= 0) return null
        val fatalSignalPattern = Regex("""Fatal signal (\d+) \((\w+)\)""")
        val processIdPattern = Regex("""\bpid[: ]+(\d+)\b""")
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        val years = listOf(calendar[Calendar.YEAR], calendar[Calendar.YEAR] - 1)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        format.isLenient = false

        fun parseLogcatTimestamp(stamp: String, year: Int): Long? = runCatching {
            format.parse("$year-$stamp")?.time
        }.getOrNull()

        return logs.lineSequence()
            .mapNotNull { line ->
                val signal = fatalSignalPattern.find(line) ?: return@mapNotNull null
                val process = processIdPattern.find(line) ?: return@mapNotNull null
                if (process.groupValues[1].toIntOrNull() != previousPid) return@mapNotNull null
                // A logcat threadtime prefix such as 01-02 03:04:05.678 is 18 characters long;
                // with the year prepended, it matches the strict format.
                val stamp = line.take(18)
                val occurredAt = years.asSequence()
                    .mapNotNull { parseLogcatTimestamp(stamp, it) }
                    .firstOrNull {
                        it >= startedAt && it <= now && now - it <= ProcessExitPolicy.RETENTION_MS
                    } ?: return@mapNotNull null
                Evidence(
                    line = line,
                    signal = signal.groupValues[1],
                    name = signal.groupValues[2],
                    occurredAt = occurredAt,
                )
            }
            .lastOrNull()
    }
}
