/*
 * Turns ApplicationExitInfo records into report fields and decides which to keep. An exit is
 * collected once, only for this process, and only if its timestamp lies within the last seven
 * days. Stored keys are pruned by the same RETENTION_MS window, which NativeCrashEvidence also
 * uses.
 */
package com.ixvelia.remotecontrol.crash

import android.app.ApplicationExitInfo

internal object ProcessExitPolicy {
    const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000

    fun reasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED_OR_LEGACY_UPDATE"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        else -> "SYSTEM_REASON_$reason"
    }

    fun shouldCollect(
        timestamp: Long,
        now: Long,
        processName: String,
        ownProcess: String,
        seen: Boolean,
    ): Boolean {
        // Timestamps that are non-positive or later than now are rejected before the age check.
        if (seen || processName != ownProcess || timestamp <= 0 || timestamp > now) return false
        return now - timestamp <= RETENTION_MS
    }

    /**
     * Keys end in :<millis>. Keys whose time does not parse, or falls outside the window, are
     * dropped, and then the newest 256 by that time are kept.
     */
    fun retainedKeys(keys: Set<String>, now: Long): Set<String> = keys
        .filter { key ->
            val t = key.substringAfterLast(':').toLongOrNull() ?: 0L
            t > 0 && t >= now - RETENTION_MS && t <= now
        }
        .sortedBy { it.substringAfterLast(':').toLong() }
        .takeLast(256)
        .toSet()

    fun type(reason: Int): String =
        when (reason) {
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE"
            else -> "PROCESS_EXIT"
        }

    fun version(
        timestamp: Long,
        pid: Int,
        previousStart: Long,
        previousPid: Int,
        previousVersion: String,
    ): String =
        if (previousStart > 0 && timestamp >= previousStart && pid == previousPid) previousVersion else "unknown"
}
