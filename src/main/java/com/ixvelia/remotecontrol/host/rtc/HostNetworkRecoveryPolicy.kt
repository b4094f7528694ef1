/*
 * Decides from two default-network snapshots and the socket state whether the host should
 * reconnect.
 */
package com.ixvelia.remotecontrol.host.rtc

object HostNetworkRecoveryPolicy {
    fun shouldReconnect(
        previous: HostDefaultNetwork,
        current: HostDefaultNetwork,
        hasActiveSocket: Boolean,
        isConnecting: Boolean,
    ): Boolean {
        if (!current.usable) return false
        // A change counts only when both ids are known, so a null on either side never triggers
        // it.
        val defaultNetworkChanged = previous.id != null &&
            current.id != null &&
            previous.id != current.id
        return !previous.usable || defaultNetworkChanged || !hasActiveSocket && !isConnecting
    }
}
