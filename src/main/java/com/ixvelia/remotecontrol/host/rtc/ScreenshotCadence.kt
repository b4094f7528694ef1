/*
 * Adapts a polling interval: three successes in a row shorten it, and each failure lengthens it by
 * a growing step capped at 5000 ms.
 */
package com.ixvelia.remotecontrol.host.rtc

class ScreenshotCadence(private val initialMs: Long) {
    var intervalMs: Long = initialMs; private set
    private var successes = 0
    private var failures = 0

    fun success() {
        failures = 0
        successes += 1
        if (successes < 3) return
        successes = 0
        intervalMs = if (intervalMs > initialMs) {
            (intervalMs / 2).coerceAtLeast(initialMs)
        } else {
            (intervalMs - 40).coerceAtLeast(200)
        }
    }

    fun failure() {
        successes = 0
        failures = (failures + 1).coerceAtMost(4)
        // Starting from 1000, failures add 180, 360, 540 and 720 ms, then 720 ms each time after
        // that.
        intervalMs = (intervalMs + failures * 180).coerceAtMost(5000)
    }
}
