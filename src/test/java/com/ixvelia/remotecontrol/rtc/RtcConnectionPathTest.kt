package com.ixvelia.remotecontrol.rtc

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

@RunWith(RobolectricTestRunner::class)
class RtcConnectionPathTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the id paired with its stats, so the result can go straight into the report's map.
     */
    private fun stat(type: String, id: String, vararg members: Pair<String, Any>) = id to RTCStats(0, type, id, mapOf(*members))
    /**
     * Every call reuses the same ids, so extra entries can add a second transport, or media stats
     * that refer to T1.
     */
    private fun report(localType: String, remote: String, vararg extra: Pair<String, RTCStats>) = RTCStatsReport(0, mapOf(
        stat("transport", "T1", "selectedCandidatePairId" to "P1"),
        stat("candidate-pair", "P1", "state" to "succeeded", "localCandidateId" to "L1", "remoteCandidateId" to "R1"),
        stat("local-candidate", "L1", "candidateType" to localType, "address" to "192.168.1.10"),
        stat("remote-candidate", "R1", "candidateType" to "srflx", "address" to remote),
        *extra
    ))
    /**
     * Formats the result as type/reason, or returns null when no path is resolved.
     */
    private fun path(report: RTCStatsReport, video: Boolean = false) =
        RtcConnectionPath.resolveConnectionPath(app, report, video)?.let { it.type + "/" + it.reason }

    @Test
    fun tellsRelayHostAndSrflxApart() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Clearing all networks first leaves the Wi-Fi network on wlan0 as the only one known.
        connectivity.clearAllNetworks()
        val wifi = ShadowNetwork.newInstance(7)
        connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        connectivity.setLinkProperties(wifi, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress("192.168.1.10/24"))
            addRoute(RouteInfo(IpPrefix("192.168.1.0/24"), null, "wlan0", RouteInfo.RTN_UNICAST))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), "wlan0", RouteInfo.RTN_UNICAST))
        })

        assertEquals("relay/relay-candidate", path(report("relay", "192.168.1.20")))
        assertEquals("host/selected-addresses-on-link", path(report("host", "192.168.1.20")))
        assertEquals("srflx/direct-not-proven-on-link", path(report("host", "198.51.100.7")))

        val twoSelected = arrayOf(
            stat("transport", "T2", "selectedCandidatePairId" to "P2"),
            stat("candidate-pair", "P2", "state" to "succeeded", "localCandidateId" to "L1", "remoteCandidateId" to "R1"),
        )
        // With two transports each selecting a pair, the result is null. When video is requested
        // and an inbound video stream names T1, that transport decides and the result is again
        // host.
        assertNull(path(report("host", "192.168.1.20", *twoSelected)))
        val video = stat("inbound-rtp", "V1", "kind" to "video", "transportId" to "T1")
        assertEquals("host/selected-addresses-on-link", path(report("host", "192.168.1.20", *twoSelected, video), true))
    }
}
