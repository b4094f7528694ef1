/*
 * Decides whether a peer connection is kept. Pending authorization or an active handshake grace
 * period keeps it whatever the channel state. Otherwise it needs a current, open data channel with
 * recent liveness, and neither the peer connection nor the ICE connection may be terminal.
 */
package com.ixvelia.remotecontrol.host.rtc

object PeerConnectionLivenessPolicy {
    data class Snapshot(
        val hasCurrentDataChannel: Boolean,
        val dataChannelOpen: Boolean,
        val hasRecentDataChannelLiveness: Boolean,
        val peerConnectionTerminal: Boolean,
        val iceConnectionTerminal: Boolean,
        val authorizationPending: Boolean,
        val handshakeGraceActive: Boolean,
    )

    fun hasActiveRemoteSession(snapshot: Snapshot): Boolean =
        snapshot.hasCurrentDataChannel &&
            snapshot.dataChannelOpen &&
            snapshot.hasRecentDataChannelLiveness &&
            !snapshot.peerConnectionTerminal &&
            !snapshot.iceConnectionTerminal

    fun shouldKeepPeerConnection(snapshot: Snapshot): Boolean =
        snapshot.authorizationPending ||
            snapshot.handshakeGraceActive ||
            hasActiveRemoteSession(snapshot)
}
