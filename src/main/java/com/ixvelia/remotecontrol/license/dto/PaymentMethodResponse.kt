/*
 * Describes one payment method option parsed from JSON by Gson, with keys matching the property
 * names.
 */
package com.ixvelia.remotecontrol.license.dto

import com.google.gson.annotations.SerializedName

/**
 * Only payType is non-null; the null defaults apply when the object is built in Kotlin code.
 */
data class PaymentMethodResponse(
    @SerializedName("payType")
    val payType: String,
    @SerializedName("label")
    val label: String? = null,
    @SerializedName("provider")
    val provider: String? = null,
    @SerializedName("providerLabel")
    val providerLabel: String? = null,
    @SerializedName("scene")
    val scene: String? = null,
    @SerializedName("displayOrder")
    val displayOrder: Int? = null
)
