/*
 * Declares an empty singleton object with no members.
 */
package com.ixvelia.remotecontrol.utils

object SignalingNetworkPolicy
