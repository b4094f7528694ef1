/*
 * Pairs a device ID with its role, and either may be null.
 */
package com.ixvelia.remotecontrol.license

data class EnrollmentBoundDevice(
    val deviceId: String?,
    val role: String?,
)
