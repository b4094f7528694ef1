package com.ixvelia.remotecontrol.utils

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves through the system DNS and orders IPv4 addresses before IPv6 ones, keeping every
 * result so OkHttp can still fall back to the others.
 */
class Ipv4FirstDns : Dns {
    private val delegate: Dns = Dns.SYSTEM

    override fun lookup(hostname: String): List<InetAddress> =
        delegate.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
}
