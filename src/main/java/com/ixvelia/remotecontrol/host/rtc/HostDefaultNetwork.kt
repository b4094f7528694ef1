/*
 * Holds a default network's optional id and whether it is usable, for reconnect decisions.
 */
package com.ixvelia.remotecontrol.host.rtc

data class HostDefaultNetwork(
    val id: String?,
    val usable: Boolean,
)
