/*
 * Checks several small RTC decision helpers in one test, each with a few representative inputs.
 * The checks cover when the host reconnects after a default-network change, when a peer connection
 * is kept, and when reused media counts as healthy. They also cover how the screenshot interval
 * adapts and when a new signaling socket is accepted.
 */
package com.ixvelia.remotecontrol.rtc

import com.ixvelia.remotecontrol.client.rtc.SignalingSocketTakeoverPolicy
import com.ixvelia.remotecontrol.host.rtc.HostDefaultNetwork
import com.ixvelia.remotecontrol.host.rtc.HostNetworkRecoveryPolicy
import com.ixvelia.remotecontrol.host.rtc.MediaReuseHealthPolicy
import com.ixvelia.remotecontrol.host.rtc.MediaReuseHealthPolicy.OutboundStats
import com.ixvelia.remotecontrol.host.rtc.PeerConnectionLivenessPolicy
import com.ixvelia.remotecontrol.host.rtc.ScreenshotCadence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RtcPoliciesTest {
    @Test
    fun decidesEachCase() {
        val wifi = HostDefaultNetwork("wifi", true)
        // Defaults are socket = true and connecting = false, so each assertion names only the
        // flags it changes.
        fun reconnect(previous: HostDefaultNetwork, current: HostDefaultNetwork, socket: Boolean = true, connecting: Boolean = false) =
            HostNetworkRecoveryPolicy.shouldReconnect(previous, current, socket, connecting)
        // A move to a network whose flag is false does not reconnect here, even with the socket
        // down. A flag turning true, or a change of name, does reconnect, but not when the
        // previous name is null. An unchanged network reconnects only when socket is false and
        // connecting is false.
        assertFalse(reconnect(wifi, HostDefaultNetwork("cell", false), socket = false))
        assertTrue(reconnect(HostDefaultNetwork("wifi", false), wifi))
        assertTrue(reconnect(wifi, HostDefaultNetwork("cell", true)))
        assertFalse(reconnect(HostDefaultNetwork(null, true), wifi))
        assertTrue(reconnect(wifi, wifi, socket = false))
        assertFalse(reconnect(wifi, wifi, socket = false, connecting = true))

        // Taking alive as the baseline: losing recent data-channel liveness drops the peer
        // connection, and a terminal ICE state ends the active session. Pending authorization
        // without a current data channel still keeps the connection, and so does a handshake grace
        // period with a terminal peer connection.
        val alive = PeerConnectionLivenessPolicy.Snapshot(true, true, true, false, false, false, false)
        assertTrue(PeerConnectionLivenessPolicy.shouldKeepPeerConnection(alive))
        assertFalse(PeerConnectionLivenessPolicy.shouldKeepPeerConnection(alive.copy(hasRecentDataChannelLiveness = false)))
        assertFalse(PeerConnectionLivenessPolicy.hasActiveRemoteSession(alive.copy(iceConnectionTerminal = true)))
        assertTrue(PeerConnectionLivenessPolicy.shouldKeepPeerConnection(alive.copy(hasCurrentDataChannel = false, authorizationPending = true)))
        assertTrue(PeerConnectionLivenessPolicy.shouldKeepPeerConnection(alive.copy(peerConnectionTerminal = true, handshakeGraceActive = true)))

        val fresh = MediaReuseHealthPolicy.Snapshot(true, 500, true, false, null)
        assertTrue(MediaReuseHealthPolicy.isHealthy(fresh))
        // A capture frame 3001 ms old, or outbound stats that made no progress, makes reuse
        // unhealthy. Inactive capture is still healthy when isLocked is true.
        assertFalse(MediaReuseHealthPolicy.isHealthy(fresh.copy(captureFrameAgeMs = 3_001)))
        assertFalse(MediaReuseHealthPolicy.isHealthy(fresh.copy(outboundStatsProgress = false)))
        assertTrue(MediaReuseHealthPolicy.isHealthy(fresh.copy(captureActive = false, isLocked = true)))
        // progressedFrom sees progress when a counter known in both snapshots grows, as 100 to 120
        // does. 9 against null and null against 3 leave nothing to compare, so those give no
        // progress.
        assertTrue(OutboundStats(120, null, null).progressedFrom(OutboundStats(100, 5, 5)))
        assertFalse(OutboundStats(100, 9, null).progressedFrom(OutboundStats(100, null, 3)))
        assertFalse(OutboundStats(null, null, null).hasKnownProgressCounters())

        // Starting at 300 ms, three successes lower the interval to 260. Two failures then add 180
        // and 360, giving 800. Three more successes bring it to 400, and twelve failures bring it
        // to 5000.
        val cadence = ScreenshotCadence(300)
        repeat(3) { cadence.success() }
        assertEquals(260, cadence.intervalMs)
        repeat(2) { cadence.failure() }
        assertEquals(260 + 180 + 360, cadence.intervalMs)
        repeat(3) { cadence.success() }
        assertEquals(400, cadence.intervalMs)
        repeat(12) { cadence.failure() }
        assertEquals(5000, cadence.intervalMs)

        // All flags false, or all flags true, accept the new socket. With the others true,
        // clearing only the last flag or only the second flag rejects it.
        assertTrue(SignalingSocketTakeoverPolicy.shouldAcceptOpen(false, false, false, false, false))
        assertTrue(SignalingSocketTakeoverPolicy.shouldAcceptOpen(true, true, true, true, true))
        assertFalse(SignalingSocketTakeoverPolicy.shouldAcceptOpen(true, true, true, true, false))
        assertFalse(SignalingSocketTakeoverPolicy.shouldAcceptOpen(true, false, true, true, true))
    }
}
