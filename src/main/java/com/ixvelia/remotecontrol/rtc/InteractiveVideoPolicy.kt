/*
 * Declares an empty internal singleton object in this package.
 */
package com.ixvelia.remotecontrol.rtc

internal object InteractiveVideoPolicy
