/*
 * Decides whether a succeeded ICE candidate pair goes through a relay, or is direct and on a local
 * link. makePair checks a candidate-pair stat and looks up its local and remote candidate stats.
 * resolveNetworkPath then parses both candidate addresses with parseIpAddress and matches them
 * against each LanNetwork's own addresses and on-link prefixes. The data classes only carry values
 * between these steps.
 */
package com.ixvelia.remotecontrol.rtc

import java.net.InetAddress

internal object IceConnectionPath {
    data class Stat(
        val id: String,
        val type: String,
        val members: Map<String, Any?>,
    )

    data class Pair(
        val stat: Stat,
        val local: Stat,
        val remote: Stat,
        val selectedBy: String,
    )

    data class Prefix(
        val address: String,
        val length: Int,
    )

    data class LanNetwork(
        val addresses: List<String>,
        val onLinkPrefixes: List<Prefix>,
    )

    data class Resolution(
        val pair: Pair,
        val type: String,
        val reason: String,
    )

    /**
     * Prefers the "address" member and falls back to "ip". A missing or non-string value gives
     * null.
     */
    fun addressOf(stat: Stat): String? = (stat.members["address"] ?: stat.members["ip"]) as? String

    fun parseIpAddress(value: String?): ByteArray? {
        // Strips surrounding brackets and any zone index, so "[fe80::1%wlan0]" becomes "fe80::1".
        // Text without brackets passes through unchanged.
        val host = value?.substringAfter('[')?.substringBefore(']')?.substringBefore('%') ?: return null
        if (':' !in host) {
            val octets = host.split('.')
            if (octets.size != 4) return null
            val bytes = octets.map { octet ->
                octet.takeIf { segment -> segment.isNotEmpty() && segment.all { char -> char in '0'..'9' } }
                    ?.toIntOrNull()
                    ?.takeIf { parsed -> parsed in 0..255 }
                    ?: return null
            }
            return ByteArray(4) { bytes[it].toByte() }
        }
        // Allowing only hex digits, colons and dots means InetAddress.getByName gets a literal,
        // not a host name. Any exception it throws becomes null.
        if (!host.matches(Regex("[0-9a-fA-F:.]+"))) return null
        return runCatching { InetAddress.getByName(host).address }.getOrNull()
    }

    fun resolveNetworkPath(pair: Pair, networks: List<LanNetwork>): Resolution? {
        val candidateTypes = listOf(pair.local, pair.remote).map { it.members["candidateType"] as? String }
        // Relay on either side decides the result at once, before any address is parsed.
        if ("relay" in candidateTypes) return Resolution(pair, "relay", "relay-candidate")

        val acceptedTypes = setOf("host", "srflx", "prflx")
        // A missing candidateType or any type other than these three gives null, not a
        // classification.
        if (candidateTypes.any { it !in acceptedTypes }) return null
        val localAddress = parseIpAddress(addressOf(pair.local)) ?: return null
        val remoteAddress = parseIpAddress(addressOf(pair.remote)) ?: return null

        // The local address must belong to the network and the remote one must fall inside an on-link prefix.
        val direct = networks.any { network ->
            network.addresses.any { address -> parseIpAddress(address)?.contentEquals(localAddress) == true } &&
                network.onLinkPrefixes.any { prefix ->
                    val prefixAddress = parseIpAddress(prefix.address) ?: return@any false
                    // The prefix and remote address must be the same family (4 or 16 bytes), and
                    // the length must fit it: 1..32 for IPv4, 1..128 for IPv6.
                    if (prefix.length <= 0 || prefixAddress.size != remoteAddress.size ||
                        prefix.length !in 1..prefixAddress.size * 8
                    ) {
                        return@any false
                    }
                    prefixAddress.indices.all { index ->
                        val bits = (prefix.length - index * 8).coerceIn(0, 8)
                        val mask = (0xFF shl (8 - bits)) and 0xFF
                        prefixAddress[index].toInt() and mask == remoteAddress[index].toInt() and mask
                    }
                }
        }
        if (direct) return Resolution(pair, "host", "selected-addresses-on-link")
        // Any accepted non-relay pair not shown to be on-link is reported as "srflx", even when
        // both candidates are host candidates.
        return Resolution(pair, "srflx", "direct-not-proven-on-link")
    }

    fun makePair(
        stats: Map<String, Stat>,
        candidatePair: Stat?,
        selectedBy: String,
    ): Pair? {
        // A null stat, a stat of another type, or a pair whose state is not "succeeded" gives
        // null.
        if (candidatePair?.type != "candidate-pair" ||
            candidatePair.members["state"] != "succeeded"
        ) {
            return null
        }
        val local = (candidatePair.members["localCandidateId"] as? String)?.let(stats::get)
            ?: return null
        val remote = (candidatePair.members["remoteCandidateId"] as? String)?.let(stats::get)
            ?: return null
        // Both ids must resolve to stats of the matching side, so a pair whose ids point the wrong
        // way round is rejected.
        if (local.type != "local-candidate" || remote.type != "remote-candidate") return null

        return Pair(candidatePair, local, remote, selectedBy)
    }
}
