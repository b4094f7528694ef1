/*
 * Holds what a controller sends to enroll a device; confirmed defaults to false unless set.
 */
package com.ixvelia.remotecontrol.license

data class DeviceEnrollmentRequest(
    val controllerDeviceId: String,
    val controllerActivationCode: String,
    val room: String,
    val appChannel: String,
    val confirmed: Boolean = false,
)
