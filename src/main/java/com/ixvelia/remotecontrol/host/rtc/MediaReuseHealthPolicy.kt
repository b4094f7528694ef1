/*
 * Judges whether existing media can be reused. Capture must have delivered a frame within three
 * seconds and outbound counters must not have stalled, while a non-interactive or locked screen
 * always passes.
 */
package com.ixvelia.remotecontrol.host.rtc

object MediaReuseHealthPolicy {
    const val CAPTURE_FRESHNESS_WINDOW_MS = 3_000L

    data class OutboundStats(
        val framesEncoded: Long?,
        val bytesSent: Long?,
        val packetsSent: Long?,
    ) {
        fun hasKnownProgressCounters(): Boolean =
            framesEncoded != null || bytesSent != null || packetsSent != null

        fun progressedFrom(previous: OutboundStats): Boolean {
            // A missing previous counter falls back to the current one, giving a zero delta. For
            // example, 120 frames after 100 gives 20, which counts as progress.
            val framesDelta = framesEncoded?.minus(previous.framesEncoded ?: framesEncoded)
            val bytesDelta = bytesSent?.minus(previous.bytesSent ?: bytesSent)
            val packetsDelta = packetsSent?.minus(previous.packetsSent ?: packetsSent)
            return listOf(framesDelta, bytesDelta, packetsDelta).any { (it ?: 0L) > 0L }
        }
    }

    data class Snapshot(
        val captureActive: Boolean,
        val captureFrameAgeMs: Long?,
        val isInteractive: Boolean,
        val isLocked: Boolean,
        val outboundStatsProgress: Boolean?,
    )

    fun isHealthy(snapshot: Snapshot): Boolean {
        if (!snapshot.isInteractive || snapshot.isLocked) return true
        val frameAge = snapshot.captureFrameAgeMs
        val frameFresh = snapshot.captureActive &&
            frameAge != null &&
            frameAge in 0..CAPTURE_FRESHNESS_WINDOW_MS
        /**
         * A null progress value does not fail the check; only false does.
         */
        return frameFresh && snapshot.outboundStatsProgress != false
    }
}
