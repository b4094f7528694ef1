/*
 * Carries an enrollment result with device counts, and the last three fields default to null when
 * omitted.
 */
package com.ixvelia.remotecontrol.license

data class DeviceEnrollmentResponse(
    val state: String,
    val message: String,
    val packageId: Long?,
    val targetDeviceId: String,
    val targetModel: String?,
    val remainingDevices: Int,
    val devices: List<EnrollmentBoundDevice>?,
    val totalDevices: Int? = null,
    val usedDevices: Int? = null,
    val reasonCode: String? = null,
)
