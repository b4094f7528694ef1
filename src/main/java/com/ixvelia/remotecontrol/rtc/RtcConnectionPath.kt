/*
 * Reads a WebRTC stats report together with the device's Wi-Fi and Ethernet link state to classify
 * the connection path. The report is converted to IceConnectionPath.Stat values and narrowed to
 * transports used by video RTP streams. One candidate pair is picked, and non-VPN LAN networks are
 * collected from ConnectivityManager. Both are then handed to
 * IceConnectionPath.resolveNetworkPath. When requireVideoAssociation is true, a direct pair that
 * it cannot resolve may still get an "srflx" result.
 */
package com.ixvelia.remotecontrol.rtc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.RouteInfo
import com.ixvelia.remotecontrol.rtc.IceConnectionPath.LanNetwork
import com.ixvelia.remotecontrol.rtc.IceConnectionPath.Prefix
import com.ixvelia.remotecontrol.rtc.IceConnectionPath.Resolution
import com.ixvelia.remotecontrol.rtc.IceConnectionPath.Stat
import org.webrtc.RTCStatsReport

internal object RtcConnectionPath {
    /**
     * Covers the deprecated ConnectivityManager.allNetworks call below.
     */
    @Suppress("DEPRECATION")
    fun resolveConnectionPath(
        context: Context,
        report: RTCStatsReport,
        requireVideoAssociation: Boolean,
    ): Resolution? {
        val stats = report.statsMap.mapValues { (id, stat) ->
            Stat(id = id, type = stat.type, members = stat.members)
        }
        val video = stats.values.filter {
            it.type == "inbound-rtp" || it.type == "outbound-rtp"
        }.filter {
            // The elvis binds tighter than ==, so "kind" decides when present and "mediaType" is
            // read only when "kind" is absent.
            it.members["kind"] ?: it.members["mediaType"] ==
                "video"
        }
        // If no video stream names a transport, the set is empty, and both the transport filter
        // and the pair filter below then apply no restriction.
        val videoTransports = video.mapNotNull { it.members["transportId"] as? String }.toSet()
        val transports = stats.values.filter {
            it.type == "transport" && (videoTransports.isEmpty() || it.id in videoTransports)
        }
        val selectedPairIds = transports.mapNotNull {
            it.members["selectedCandidatePairId"] as? String
        }.distinct()
        // Transports must agree on one selected pair. If two transports name different pairs,
        // singleOrNull gives null and the whole method returns null.
        val candidatePair = if (selectedPairIds.isNotEmpty()) {
            selectedPairIds.singleOrNull()?.let {
                IceConnectionPath.makePair(stats, stats[it], "transport")
            }
        } else {
            // Used only when no transport names a selected pair: the candidates are succeeded
            // pairs on the video transports.
            val pairs = stats.values.filter {
                it.type == "candidate-pair" &&
                    it.members["state"] == "succeeded" &&
                    (videoTransports.isEmpty() || it.members["transportId"] in videoTransports)
            }
            // A pair flagged "selected" wins. If none is flagged, exactly one nominated pair is
            // needed. Two flagged pairs, or zero or several nominated ones, end in null.
            val selected = pairs.filter { it.members["selected"] == true }
            if (selected.isNotEmpty()) {
                IceConnectionPath.makePair(stats, selected.singleOrNull(), "selected")
            } else {
                IceConnectionPath.makePair(
                    stats,
                    pairs.filter { it.members["nominated"] == true }.singleOrNull(),
                    "unique-nominated",
                )
            }
        } ?: return null

        // Any exception while querying connectivity gives an empty list, so no non-relay pair can
        // be proven on-link.
        val networks = runCatching {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return@runCatching emptyList()
            connectivityManager.allNetworks.mapNotNull { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@mapNotNull null
                // VPN networks, and networks that are neither Wi-Fi nor Ethernet, contribute
                // nothing.
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                ) {
                    val properties = connectivityManager.getLinkProperties(network) ?: return@mapNotNull null
                    LanNetwork(
                        addresses = properties.linkAddresses.mapNotNull { it.address.hostAddress },
                        onLinkPrefixes = properties.routes
                            .filter { route ->
                                route.type == RouteInfo.RTN_UNICAST &&
                                    !route.hasGateway() &&
                                    route.destination.prefixLength > 0 &&
                                    route.`interface` == properties.interfaceName
                            }
                            .mapNotNull { route ->
                                route.destination.address.hostAddress?.let { address ->
                                    Prefix(address, route.destination.prefixLength)
                                }
                            },
                    )
                } else {
                    null
                }
            }
        }.getOrDefault(emptyList())
        // Without the video requirement, the result is passed through as is, including null.
        if (!requireVideoAssociation) return IceConnectionPath.resolveNetworkPath(candidatePair, networks)

        IceConnectionPath.resolveNetworkPath(candidatePair, networks)?.let { return it }

        val candidateTypes = listOf(candidatePair.local, candidatePair.remote).map {
            it.members["candidateType"] as? String
        }
        val acceptedTypes = setOf("host", "srflx", "prflx")
        // Reaching here means resolveNetworkPath gave null. Only when both types are accepted,
        // meaning an address failed to parse, is the fallback "srflx" result returned.
        if (candidateTypes.any { it !in acceptedTypes }) return null
        return Resolution(candidatePair, "srflx", "selected-direct-address-unavailable")
    }
}
